<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<% Map<Integer, ?> types = (Map<Integer, ?>)request.getAttribute( "balanceReserveTypes" ); %>
<h3>Резервы за период <%= h( request.getAttribute( "balancePeriod" ) ) %></h3>
<table><tr><th>С</th><th>По</th><th>Тип</th><th>Сумма</th><th>Комментарий</th></tr>
<% for( ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve item : (List<ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve>)request.getAttribute( "balanceReserves" ) ) { %>
<tr><td><%= h( item.getDateFrom() ) %></td><td><%= h( item.getDateTo() ) %></td><td><%= h( types.get( item.getTypeId() ) ) %></td><td><%= h( item.getSum() ) %></td><td><%= h( item.getComment() ) %></td></tr><% } %>
</table>
<% BigDecimal total = BigDecimal.ZERO; for( ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve r : (List<ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve>)request.getAttribute( "balanceReserves" ) ) total = total.add( r.getSum() ); %><p>Итого: <%= h( total ) %></p>
</body></html>
