<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<% Map<Integer, ru.seltevo.bgbilling.kernel.module.common.bean.User> users = (Map<Integer, ru.seltevo.bgbilling.kernel.module.common.bean.User>)request.getAttribute( "userMap" ); %>
<h4>Смены пароля</h4><table><tr><th>Время</th><th>Кто</th></tr>
<% for( ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem item : (List<ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem>)request.getAttribute( "logList" ) ) {
    ru.seltevo.bgbilling.kernel.module.common.bean.User user = users.get( item.getUserId() ); %>
<tr><td><%= TimeUtils.format( item.getDatetime(), "dd.MM.yyyy HH:mm:ss" ) %></td><td><%= item.getUserId() == -1 ? "Пользователь" : h( user != null ? user.getTitle() : String.valueOf( item.getUserId() ) ) %></td></tr><% } %>
</table>
</body></html>
