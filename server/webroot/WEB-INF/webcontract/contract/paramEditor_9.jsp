<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<% ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref pref = (ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref)request.getAttribute( "pref" ); %>
<h3><%= h( pref.getTitle() ) %></h3>
<table><tr><th>Номер</th><th>Комментарий</th><th></th></tr>
<% List<String[]> items = (List<String[]>)request.getAttribute( "phones" ); for( int i = 0; i < items.size(); i++ ) { %>
<tr><td><%= h( items.get( i )[0] ) %></td><td><%= h( items.get( i )[1] ) %></td><td><a href="webcontract?action=Parameters&amp;operation=showEditor&amp;paramId=<%= pref.getId() %>&amp;index=<%= i %>">изменить</a>
<a href="webcontract?action=Parameters&amp;operation=update&amp;command=delete&amp;paramId=<%= pref.getId() %>&amp;index=<%= i %>">удалить</a></td></tr><% } %>
</table>
<% Object index = request.getAttribute( "paramIndex" ); %>
<h4><%= index != null ? "Изменить" : "Добавить" %></h4>
<form method="post" action="webcontract"><input type="hidden" name="action" value="Parameters"><input type="hidden" name="operation" value="update"><input type="hidden" name="paramId" value="<%= pref.getId() %>"><input type="hidden" name="command" value="update"><input type="hidden" name="index" value="<%= index != null ? index : -1 %>">
Номер: <input name="value" value="<%= h( request.getAttribute( "paramValue" ) ) %>"> Комментарий: <input name="name" value="<%= h( request.getAttribute( "paramName" ) ) %>"> <input type="submit" value="Сохранить"></form>
<p><a href="webcontract?action=Parameters&amp;operation=list">К списку</a></p>
</body></html>
