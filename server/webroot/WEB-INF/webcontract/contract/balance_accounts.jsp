<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<h3>Наработка за период <%= h( request.getAttribute( "balancePeriod" ) ) %></h3>
<table><tr><th>Месяц</th><th>Услуга</th><th>Сумма</th></tr>
<% for( Object[] row : (List<Object[]>)request.getAttribute( "balanceAccounts" ) ) { %><tr><td><%= TimeUtils.format( (Date)row[0], "MM.yyyy" ) %></td><td><%= h( row[1] ) %></td><td><%= h( row[2] ) %></td></tr><% } %>
</table>
</body></html>
