<%@ page pageEncoding="UTF-8" %><%@ include file="util.jspf" %>
<% if( request.getAttribute( "error" ) != null ) { %><p class="error"><%= h( request.getAttribute( "error" ) ) %></p><% } %>
<form method="post" action="webcontract"><input type="hidden" name="action" value="<%= h( request.getParameter( "action" ) ) %>"><input type="hidden" name="mid" value="<%= h( request.getParameter( "mid" ) ) %>">
<input type="hidden" name="operation" value="pay">
<p>Сумма: <input name="sum" size="8"> E-mail или телефон для чека: <input name="customerAddress"> <input type="submit" value="Оплатить"></p></form>
