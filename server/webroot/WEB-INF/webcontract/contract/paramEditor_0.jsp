<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<p class="error">Параметр не найден или не редактируется</p>
<p><a href="webcontract?action=Parameters&amp;operation=list">К списку</a></p>
</body></html>
