<%@ page pageEncoding="UTF-8" %><%@ include file="include/util.jspf" %><%@ include file="include/head.jspf" %>
<% seltevo.billing.server.contract.bean.Contract contract = (seltevo.billing.server.contract.bean.Contract)request.getAttribute( "contract" ); %>
<p>Договор <b><%= h( contract.getTitle() ) %></b> <%= h( contract.getComment() ) %> | <a href="webcontract?action=logout">Выход</a></p>
<p class="menu"><a href="webcontract?action=Balance">Баланс</a><a href="webcontract?action=Notes">Примечания</a><a href="webcontract?action=Parameters">Параметры</a><a href="webcontract?action=Password">Пароль</a><a href="webcontract?action=Status">Статус</a><a href="webcontract?action=Limit">Лимит</a></p>
<% if( request.getAttribute( "pageTitle" ) != null ) { %><h2><%= h( request.getAttribute( "pageTitle" ) ) %></h2><% } %>
<% if( request.getAttribute( "error" ) != null ) { %><p class="error"><%= h( request.getAttribute( "error" ) ) %></p><% } %>
<% String jspPage = (String)request.getAttribute( "jspPage" ); if( jspPage != null && jspPage.matches( "[\\w/]+\\.jsp" ) ) { %><jsp:include page="<%= jspPage %>"/><% } %>
</body></html>
