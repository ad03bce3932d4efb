<%@ page pageEncoding="UTF-8" %><%@ include file="util.jspf" %><%@ include file="head.jspf" %>
<% ru.seltevo.bgbilling.kernel.container.web.action.ActionMessage message = (ru.seltevo.bgbilling.kernel.container.web.action.ActionMessage)request.getAttribute( "message" ); %>
<% if( message.getError() != null ) { %><p class="error">Ошибка: <%= h( message.getError() ) %></p><% } else { %><p><%= h( message.getText() ) %></p><% } %>
<% if( !"close".equals( message.getOnClose() ) ) {
    StringBuilder query = new StringBuilder( "webcontract?action=" + request.getParameter( "action" ) + "&amp;operation=" + h( message.getOnClose() ) );
    for( ru.seltevo.bgbilling.common.model.KeyValue param : message.getQueryParamList() ) { query.append( "&amp;" ).append( h( param.getKey() ) ).append( "=" ).append( h( param.getValue() ) ); } %>
<p><a href="<%= query %>">Продолжить</a></p><% } %>
</body></html>
