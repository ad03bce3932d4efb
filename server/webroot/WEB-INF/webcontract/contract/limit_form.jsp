<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<% ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters p = (ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters)request.getAttribute( "limitParameters" ); %>
<p>Текущий лимит: <b id="limit"><%= h( request.getAttribute( "limit" ) ) %></b></p>
<% if( "ok".equals( request.getAttribute( "status" ) ) ) { %><p>Лимит понижен</p><% } %>
<% if( request.getAttribute( "error" ) != null ) { %><p class="error"><%= h( request.getAttribute( "error" ) ) %></p><% } %>
<% if( p != null ) { %>
<form method="post" action="webcontract"><input type="hidden" name="action" value="Limit"><input type="hidden" name="operation" value="limit"><input type="hidden" name="command" value="lower">
<p>Понизить на <input name="sum" size="8"> (от <%= h( p.getMinSumm() ) %> до <%= h( p.getMaxSumm() ) %>)
на <input name="days" size="3"> дней (от <%= p.getMinDays() %> до <%= p.getMaxDays() %>) <input type="submit" value="Понизить"></p></form><% } %>
</body></html>
