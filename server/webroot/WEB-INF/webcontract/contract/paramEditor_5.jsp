<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<% ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref pref = (ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref)request.getAttribute( "pref" ); %>
<h3><%= h( pref.getTitle() ) %></h3>
<form method="post" action="webcontract"><input type="hidden" name="action" value="Parameters"><input type="hidden" name="operation" value="update"><input type="hidden" name="paramId" value="<%= pref.getId() %>">
<label><input type="checkbox" name="paramValue" value="on" <%= "on".equals( request.getAttribute( "paramValue" ) ) ? "checked" : "" %>> включено</label> <input type="submit" value="Сохранить"></form>
<p><a href="webcontract?action=Parameters&amp;operation=list">К списку</a></p>
</body></html>
