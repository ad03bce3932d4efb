<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %>
<iframe name="body" src="webcontract?action=Password&amp;operation=password" style="height:200px"></iframe>
<iframe name="log" src="webcontract?action=Password&amp;operation=log" style="height:300px"></iframe>
