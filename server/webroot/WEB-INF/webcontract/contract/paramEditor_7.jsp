<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<% ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref pref = (ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref)request.getAttribute( "pref" ); %>
<h3><%= h( pref.getTitle() ) %></h3>
<form method="post" action="webcontract"><input type="hidden" name="action" value="Parameters"><input type="hidden" name="operation" value="update"><input type="hidden" name="paramId" value="<%= pref.getId() %>">
<select name="paramValue"><% for( ru.seltevo.common.model.IdTitle item : (List<ru.seltevo.common.model.IdTitle>)request.getAttribute( "paramListValues" ) ) { %>
<option value="<%= item.getId() %>" <%= item.getId() == (Integer)request.getAttribute( "paramValue" ) ? "selected" : "" %>><%= item.getTitle() %></option><% } %></select>
Своё значение: <input name="paramCustomValue" value="<%= h( request.getAttribute( "paramCustomValue" ) ) %>"> <input type="submit" value="Сохранить"></form>
<p><a href="webcontract?action=Parameters&amp;operation=list">К списку</a></p>
</body></html>
