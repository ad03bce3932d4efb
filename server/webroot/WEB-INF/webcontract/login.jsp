<%@ page pageEncoding="UTF-8" %><%@ include file="include/util.jspf" %><%@ include file="include/head.jspf" %>
<h2>Вход в личный кабинет</h2>
<% if( request.getAttribute( "error" ) != null ) { %><p class="error"><%= h( request.getAttribute( "error" ) ) %></p><% } %>
<form method="post" action="webcontract">
<p>Договор: <input name="user"></p>
<p>Пароль: <input name="pswd" type="password"></p>
<p><input type="submit" value="Войти"></p>
</form>
</body></html>
