<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<% Map<Integer, String> values = (Map<Integer, String>)request.getAttribute( "paramValue" ); %>
<table><tr><th>Параметр</th><th>Значение</th><th></th></tr>
<% for( ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref pref : (List<ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref>)request.getAttribute( "paramList" ) ) {
    if( pref.getType() == ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType.TYPE_SEPARATOR ) { %>
<tr><th colspan="3"><%= h( pref.getTitle() ) %></th></tr><% continue; } %>
<tr><td><%= h( pref.getTitle() ) %></td><td><%= pref.isRead() ? h( values.get( pref.getId() ) ) : "&lt; СКРЫТО &gt;" %></td>
<td><% if( pref.isWrite() ) { %><a href="webcontract?action=Parameters&amp;operation=showEditor&amp;paramId=<%= pref.getId() %>">изменить</a><% } %></td></tr><% } %>
</table>
</body></html>
