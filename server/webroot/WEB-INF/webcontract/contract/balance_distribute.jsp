<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<h3>Перенос средств на субдоговоры</h3>
<p>Свободные средства: <span id="freeAmount"><%= h( request.getAttribute( "freeAmount" ) ) %></span></p>
<form method="post" action="webcontract"><input type="hidden" name="action" value="Balance"><input type="hidden" name="operation" value="distributeBalance"><input type="hidden" name="commit" value="1">
<table><tr><th>Договор</th><th>Комментарий</th><th>Баланс</th><th>Перенести</th></tr>
<% for( Object[] sub : (List<Object[]>)request.getAttribute( "subContracts" ) ) { %>
<tr><td><%= h( sub[1] ) %></td><td><%= h( sub[2] ) %></td><td><%= h( sub[3] ) %></td><td><input name="<%= sub[0] %>" value="0" size="8"></td></tr><% } %>
</table><p><input type="submit" value="Перенести"></p></form>
</body></html>
