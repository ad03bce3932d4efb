<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<table><tr><th>Дата</th><th>Заголовок</th></tr>
<% for( ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote note : (List<ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote>)request.getAttribute( "noteList" ) ) { %>
<tr><td><%= TimeUtils.format( note.getDateTime(), "dd.MM.yyyy HH:mm" ) %></td><td><a href="webcontract?action=Notes&amp;operation=note&amp;id=<%= note.getId() %>"><%= h( note.getTitle() ) %></a></td></tr><% } %>
</table>
</body></html>
