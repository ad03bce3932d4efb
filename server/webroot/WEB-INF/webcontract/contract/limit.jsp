<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %>
<iframe name="body" src="webcontract?action=Limit&amp;operation=limit"></iframe>
