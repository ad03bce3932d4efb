<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<% Map<Integer, ?> types = (Map<Integer, ?>)request.getAttribute( "balanceChargeTypes" ); %>
<h3>Списания за период <%= h( request.getAttribute( "balancePeriod" ) ) %></h3>
<table><tr><th>Дата</th><th>Тип</th><th>Сумма</th><th>Комментарий</th></tr>
<% for( ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge item : (List<ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge>)request.getAttribute( "balanceCharges" ) ) { %>
<tr><td><%= h( item.getDate() ) %></td><td><%= h( types.get( item.getTypeId() ) ) %></td><td><%= h( item.getSum() ) %></td><td><%= h( item.getComment() ) %></td></tr><% } %>
</table>
<% BigDecimal total = BigDecimal.ZERO; for( ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge r : (List<ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge>)request.getAttribute( "balanceCharges" ) ) total = total.add( r.getSum() ); %><p>Итого: <%= h( total ) %></p>
</body></html>
