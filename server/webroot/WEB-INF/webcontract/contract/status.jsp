<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %>
<iframe name="body" src="webcontract?action=Status&amp;operation=status" style="height:260px"></iframe>
<iframe name="log" src="webcontract?action=Status&amp;operation=log" style="height:300px"></iframe>
