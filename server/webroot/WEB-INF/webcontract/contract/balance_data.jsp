<%@ page pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ include file="../include/head.jspf" %>
<% seltevo.billing.server.contract.bean.ContractBalanceUtils.WebBalanceData data = (seltevo.billing.server.contract.bean.ContractBalanceUtils.WebBalanceData)request.getAttribute( "webBalanceData" );
   Map<Integer, String> statusMap = (Map<Integer, String>)request.getAttribute( "contractStatusMap" ); %>
<h3>Баланс на <%= TimeUtils.format( (Date)request.getAttribute( "balanceDatetime" ), "dd.MM.yyyy HH:mm" ) %>: <span id="balance"><%= h( request.getAttribute( "balanceSum" ) ) %></span></h3>
<% Object runtime = request.getAttribute( "contractRuntime" ); if( runtime != null && statusMap != null ) { %><p>Статус: <%= h( statusMap.get( ((ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime)runtime).getStatus() ) ) %></p><% } %>
<table><tr><th>Месяц</th><th>Входящий остаток</th><th>Приход</th><th>Наработка</th><th>Расход</th><th>Исходящий остаток</th><th>Резерв</th></tr>
<tr><td><%= data.getMonth() %>.<%= data.getYear() %></td><td><%= h( data.getSumma1() ) %></td><td><%= h( data.getSumma2() ) %></td><td><%= h( data.getSumma3() ) %></td>
<td><%= h( data.getSumma4() ) %></td><td><%= h( data.getSumma5() ) %></td><td><%= h( data.getReserve() ) %></td></tr></table>
<h4>Платежи</h4><table><tr><th>Дата</th><th>Тип</th><th>Сумма</th><th>Комментарий</th></tr>
<% for( ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment p : data.getPaymentList() ) { Object type = data.getPaymentTypeMap().get( p.getTypeId() ); %>
<tr><td><%= h( p.getDate() ) %></td><td><%= h( type ) %></td><td><%= h( p.getSum() ) %></td><td><%= h( p.getComment() ) %></td></tr><% } %></table>
<h4>Расходы</h4><table><tr><th>Дата</th><th>Тип</th><th>Сумма</th><th>Комментарий</th></tr>
<% for( ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge c : data.getChargeList() ) { Object type = data.getChargeTypeMap().get( c.getTypeId() ); %>
<tr><td><%= h( c.getDate() ) %></td><td><%= h( type ) %></td><td><%= h( c.getSum() ) %></td><td><%= h( c.getComment() ) %></td></tr><% } %></table>
<h4>Наработка</h4><table><tr><th>Месяц</th><th>Услуга</th><th>Сумма</th></tr>
<% for( Object[] row : (List<Object[]>)request.getAttribute( "balanceAccounts" ) ) { %><tr><td><%= TimeUtils.format( (Date)row[0], "MM.yyyy" ) %></td><td><%= h( row[1] ) %></td><td><%= h( row[2] ) %></td></tr><% } %></table>
<% if( request.getAttribute( "has_independent_subs" ) != null ) { %><p><a href="webcontract?action=Balance&amp;operation=distributeBalance">Перенос средств на субдоговоры</a></p><% } %>
<% List<String> messages = (List<String>)request.getAttribute( "messages" ); if( messages != null ) for( String m : messages ) { %><p><%= h( m ) %></p><% } %>
</body></html>
