<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<% Map<Integer, String> statusMap = (Map<Integer, String>)request.getAttribute( "statusMap" ); %>
<h4>История статусов</h4><table><tr><th>Период</th><th>Статус</th><th>Комментарий</th></tr>
<% for( ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus status : (List<ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus>)request.getAttribute( "statuses" ) ) { %>
<tr><td><%= TimeUtils.formatPeriod( status.getDateFrom(), status.getDateTo() ) %></td><td><%= h( statusMap.get( status.getStatus() ) ) %></td><td><%= h( status.getComment() ) %></td></tr><% } %>
</table>
</body></html>
