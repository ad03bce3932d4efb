<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<% ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote note = (ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote)request.getAttribute( "contractNote" ); %>
<h3><%= h( note.getTitle() ) %></h3>
<p><%= TimeUtils.format( note.getDateTime(), "dd.MM.yyyy HH:mm" ) %></p>
<pre><%= h( note.getComment() ) %></pre>
<p><a href="webcontract?action=Notes&amp;operation=list">К списку</a></p>
</body></html>
