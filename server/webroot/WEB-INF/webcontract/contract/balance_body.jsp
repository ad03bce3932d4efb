<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %>
<p class="menu"><a href="webcontract?action=Balance&amp;operation=balanceInfo" target="body">Сводная информация</a>
<a href="webcontract?action=Balance&amp;operation=payments" target="body">Платежи</a>
<a href="webcontract?action=Balance&amp;operation=charges" target="body">Списания</a>
<a href="webcontract?action=Balance&amp;operation=accounts" target="body">Наработка</a>
<a href="webcontract?action=Balance&amp;operation=reserves" target="body">Резервы</a>
<a href="webcontract?action=Balance&amp;operation=distributeBalance" target="body">Перенос средств</a></p>
<form method="get" action="webcontract" target="body">Период, месяцев: <input type="hidden" name="action" value="Balance">
<input name="periodMonth" value="6" size="3"> <select name="operation"><option value="payments">Платежи</option><option value="charges">Списания</option>
<option value="accounts">Наработка</option><option value="reserves">Резервы</option></select> <input type="submit" value="Показать"></form>
<iframe name="body" src="webcontract?action=Balance&amp;operation=balanceInfo"></iframe>
