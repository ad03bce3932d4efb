<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<% String canchange = (String)request.getAttribute( "canchange" ); List<Date> fromDates = (List<Date>)request.getAttribute( "fromDates" ); List<Date> toDates = (List<Date>)request.getAttribute( "toDates" ); %>
<p>Текущий статус: <b id="status"><%= h( request.getAttribute( "statusstr" ) ) %></b> на <%= h( request.getAttribute( "curdate" ) ) %></p>
<% if( request.getAttribute( "error" ) != null ) { %><p class="error"><%= h( request.getAttribute( "error" ) ) %></p><% } %>
<% if( "1".equals( canchange ) ) { %><p>Смена статуса сейчас невозможна</p><% } %>
<% if( "2".equals( canchange ) ) { %><p>Текущий статус нельзя сменить самостоятельно</p><% } %>
<% if( "3".equals( canchange ) ) { %>
<form method="post" action="webcontract"><input type="hidden" name="action" value="Status"><input type="hidden" name="operation" value="status"><input type="hidden" name="command" value="Change">
Новый статус: <select name="status"><% for( String pair : ru.seltevo.bgbilling.server.util.Setup.getSetup().get( "contract.status.list", "0:Активен;1:В отключении;2:Отключен;3:Закрыт;4:Приостановлен;5:В подключении" ).split( ";" ) ) { String[] p = pair.split( ":" ); %>
<option value="<%= h( p[0] ) %>"><%= h( p.length > 1 ? p[1] : p[0] ) %></option><% } %></select>
с <% if( fromDates != null ) { %><select name="dateFrom"><% for( Date d : fromDates ) { %><option><%= h( d ) %></option><% } %></select><% } else { %><input name="dateFrom" size="10"><% } %>
по <% if( toDates != null ) { %><select name="dateTo"><option value="">без окончания</option><% for( Date d : toDates ) { %><option><%= h( d ) %></option><% } %></select><% } else { %><input name="dateTo" size="10"><% } %>
<input type="submit" value="Сменить"></form><% } %>
<% if( "4".equals( canchange ) ) { %>
<form method="post" action="webcontract"><input type="hidden" name="action" value="Status"><input type="hidden" name="operation" value="status"><input type="hidden" name="command" value="Cancel">
Запланирована смена статуса. <input type="submit" value="Отменить"></form><% } %>
<% if( "5".equals( canchange ) ) { %><p>Запланирована смена статуса, которую нельзя отменить самостоятельно</p><% } %>
</body></html>
