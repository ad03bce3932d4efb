<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<% if( request.getAttribute( "error" ) != null ) { %><p class="error"><%= h( request.getAttribute( "error" ) ) %></p><% } %>
<% if( "ok".equals( request.getAttribute( "status" ) ) ) { %><p>Пароль изменён</p><% } %>
<form method="post" action="webcontract"><input type="hidden" name="action" value="Password"><input type="hidden" name="operation" value="password">
<p>Новый пароль: <input type="password" name="pswd1"></p><p>Повтор: <input type="password" name="pswd2"></p><p><input type="submit" value="Сменить пароль"></p></form>
</body></html>
