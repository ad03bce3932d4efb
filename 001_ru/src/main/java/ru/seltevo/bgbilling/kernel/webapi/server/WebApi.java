/*
 * Answers web API calls about a billing contract. Each public method reads its inputs from HTTP
 * request parameters, queries the database through managers and DAOs, and either stores its result
 * in the inherited dataMap under a fixed key or records a numbered error through setError. Error 1
 * means the contract was not found, 2 a wrong password, and 3 a missing contract id. Every method
 * except login needs a contractId above zero; a missing or non-numeric value parses to 0 and gives
 * error 3. Output rows are LinkedHashMaps, so their fields keep the order in which they are put.
 * Both payment methods fill a SearchResult and pass it to paymentList for formatting.
 */
package ru.seltevo.bgbilling.kernel.webapi.server;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractModuleManager;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.CDATA;
import ru.seltevo.bgbilling.kernel.auth.AuthModes;
import ru.seltevo.bgbilling.kernel.auth.ModuleUser;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalanceManager;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameters;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.bgbilling.plugins.news.common.bean.News;
import ru.seltevo.bgbilling.plugins.news.server.bean.NewsManager;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.sql.ConnectionSet;

public class WebApi extends WebApiBase
{
	/**
	 * Shared by all instances; login uses it to trace the found module user at debug level.
	 */
	private static Logger log = LogManager.getLogger();

	@Resource private TariffOptionService tariffOptionService;

	/**
	 * Each instance is bound to one HTTP request, whose parameters every method below reads
	 * through the inherited request field.
	 */
	public WebApi(HttpServletRequest request)
	{
		super(request);
	}

	/**
	 * идентификация договора по логину и паролю.
	 */
	public void login()
	{
		// The three inputs are login, password and midAuth, the authentication module id, which is
		// passed as a raw string.
		String login = request.getParameter("login");
		String password = request.getParameter("password");
		String authModuleId = request.getParameter("midAuth");

		// AuthModes.loadConfig fills this empty map from setup, using 0 as its second argument;
		// the lookup below then uses the filled map to resolve the login.
		Map<Integer, List<Integer>> authModes = new HashMap<Integer, List<Integer>>();
		AuthModes.loadConfig(setup, 0, authModes);

		ModuleUser moduleUser = AuthModes.findModuleUserUserByLogin(login, authModuleId, authModes);
		if (moduleUser != null) {
			if (log.isDebugEnabled()) log.debug("moduleUser = ["+moduleUser.toString()+"]");
			// Accepts the password if the stored value equals either the text as sent or its
			// Utils.getDigest form over UTF-8 bytes. So a stored plain password and a stored
			// digest both match the same request.
			if (!moduleUser.getPassword().equals(password) && !moduleUser.getPassword().equals(Utils.getDigest(password, "utf-8"))) {
				setError(2, "Ошибка пароля");
			} else {
				// On success only the contract id and title are returned; nothing else marks the
				// caller as logged in.
				dataMap.put("contractId", moduleUser.getContractId());
				dataMap.put("contractTitle", moduleUser.getContractTitle());
			}
		} else {
			setError(1, "Договор не найден");
		}
	}

	/**
	 * список параметров договора
	 */
	public void contractParameters() throws BGException
	{
		int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
		if (contractId > 0) {

			// This connection serves the manager and all three parameter lookups below.
			Connection con = setup.getDBConnection();

			try (ContractManager contractManager = new ContractManager(con)) {

				Contract contract = contractManager.getContractById(contractId);
				if (contract != null) {

					// Parameter definitions come from the contract's parameter group, their values
					// from the contract itself, so the list covers every parameter in the group.
					Set<Integer> parameterIds = ContractParameters.getContractParameterIdsInGroup(contract.getParamGroup(), con);
					List<ContractParameterPref> paramList = ContractParameters.getContractParameterPrefList(parameterIds, con);
					Map<Integer, String> paramValues = ContractParameters.getContractParameterValue(paramList, contract.getId(), con);

					List<Map<String, String>> list = new ArrayList<Map<String, String>>();

					for (ContractParameterPref contractParameterPref : paramList) {
						Map<String, String> map = new LinkedHashMap<String, String>();
						map.put("id", String.valueOf(contractParameterPref.getId()));
						map.put("typeId", String.valueOf(contractParameterPref.getType().getId()));
						map.put("title", contractParameterPref.getTitle());
						map.put("read", String.valueOf(contractParameterPref.isRead()));
						map.put("write", String.valueOf(contractParameterPref.isWrite()));
						// Map.get gives null here when the contract has no value stored for this
						// parameter id; the row is still added.
						map.put("value", paramValues.get(contractParameterPref.getId()));
						map.put("alwaysVisible", String.valueOf(contractParameterPref.isAlwaysVisible()));
						list.add(map);
					}
					dataMap.put("contractParameters", list);
				} else {
					setError(1, "Договор не найден");
				}
			}
		} else {
			setError(3, "Не задан код договора");
		}
	}

	/**
	 * баланс договора
	 */
	public void contractBalance() throws BGException
	{
		int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
		if (contractId > 0) {
			// ConnectionSet is opened with its second argument true and closed after the manager
			// by try-with-resources; the balance manager receives the whole set rather than a
			// single connection.
			try(ConnectionSet connectionSet = ConnectionSet.newInstance(setup, true);
				ContractManager contractManager = new ContractManager(connectionSet.getConnection())) {

				Contract contract = contractManager.getContractById(contractId);
				if (contract != null) {
					ConvergenceBalanceManager convergenceBalanceManager = ConvergenceBalanceManager.getInstance();
					// Balance is taken as of the current moment, in milliseconds.
					ConvergenceBalance convergenceBalance = convergenceBalanceManager.getBalance(connectionSet, contractId,
							System.currentTimeMillis());

					// The pattern comes from setup, with a default that groups thousands and
					// always prints two decimals. With English symbols 1234.5 gives "1,234.50",
					// and 0.5 gives ".50" because the integer part has no required digit.
					DecimalFormat decimalFormat = new DecimalFormat(
							setup.get("web.api.contract.balance.format.pattern", "###,###,###,###.00"));
					dataMap.put("sum", decimalFormat.format(convergenceBalance.getBalance()));
					// The currency label is a setup value, defaulting to "руб.".
					dataMap.put("currencyTitleMedium", setup.get("client.gui.currency.title.medium", "руб."));

				} else
					setError(1, "Договор не найден");
			}
		} else {
			setError(3, "Не задан код договора");
		}
	}

	/**
	 * список платежей договора за период
	 * Принимаемые параметры:
	 * contractId - id договора
	 * members - флаг "учитывать зачисления группы договоров"
	 * date1 - дата начала периода
	 * date2 - дата окончания периода
	 */
	public void contractPayments() throws BGException
	{
		int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
		if (contractId > 0) {
			Connection con = setup.getDBConnection();
			// members defaults to 1 when absent; it is passed straight to the DAO search.
			int members = Utils.parseInt(request.getParameter("members"), 1);

			SearchResult<Payment> searchResult = new SearchResult<Payment>();
			// Utils.parsePeriod builds the search period from date1 and date2, with a new empty
			// Period as its third argument.
			searchResult.setPeriod(Utils.parsePeriod(request.getParameter("date1"), request.getParameter("date2"), new Period()));

			try (PaymentDao paymentDao = new PaymentDao(con)) {
				// The DAO fills searchResult, which paymentList reads after the DAO is closed.
				paymentDao.searchPaymentList(searchResult, contractId, members);
			}
			paymentList(searchResult);
		} else {
			setError(3, "Не задан код договора");
		}
	}

	/**
	 * список последних платежей договора
	 * Принимаемые параметры:
	 * contractId - id договора
	 * members - флаг "учитывать зачисления группы договоров"
	 * lastPayments - количество записей в выборке 
	 */
	public void lastContractPayments() throws BGException
	{
		int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
		if (contractId > 0) {
			Connection con = setup.getDBConnection();
			int members = Utils.parseInt(request.getParameter("members"), 1);
			// lastPayments limits the rows fetched and defaults to 3, so a request without it
			// returns at most three payments.
			int lastPayments = Utils.parseInt(request.getParameter("lastPayments"), 3);

			SearchResult<Payment> searchResult = new SearchResult<Payment>();

			try (PaymentDao paymentDao = new PaymentDao(con)) {
				paymentDao.searchLastPaymentList(searchResult, contractId, members, lastPayments);
			}
			paymentList(searchResult);
		} else {
			setError(3, "Не задан код договора");
		}
	}

	/**
	 * дата, тплан, комментарий
	 */
	public void contractTarifPlans() throws BGException
	{
		int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
		if (contractId > 0) {
			Connection con = setup.getDBConnection();
			// entityMid and entityId default to -1 and are passed to the tariff lookup along with
			// the current date.
			int emid = Utils.parseInt(request.getParameter("entityMid"), -1);
			int eid = Utils.parseInt(request.getParameter("entityId"), -1);

			ContractTariffDao contractTariffDao = new ContractTariffDao(con);
			List<ContractTariff> contractTariffList = contractTariffDao.list(contractId, new Date(), emid, eid);
			// The DAOs here are closed explicitly, without try, so an exception in list or
			// getTariffPlanMap skips the close.
			contractTariffDao.close();

			TariffPlanDao tariffPlanDao = new TariffPlanDao(con);
			// Loads the tariff plans into one map so that each contract tariff is resolved by id
			// without a query per row.
			Map<Integer, TariffPlan> tariffPlanMap = tariffPlanDao.getTariffPlanMap();
			tariffPlanDao.close();

			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (ContractTariff contractTariff : contractTariffList) {
				Period period = new Period(contractTariff.getPeriod().getDateFrom(), contractTariff.getPeriod().getDateTo());
				TariffPlan tariffPlan = tariffPlanMap.get(contractTariff.getTariffPlanId());
				// A tariff whose plan id is missing from the map is shown with the title "???"
				// instead of failing.
				String contractTariffTitle = tariffPlan == null ? "???" : tariffPlan.getTitleWeb();
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("id", String.valueOf(contractTariff.getId()));
				map.put("tariffPlanId", String.valueOf(contractTariff.getTariffPlanId()));
				map.put("title", contractTariffTitle);
				map.put("dateFrom", TimeUtils.formatDate(period.getDateFrom()));
				map.put("dateTo", TimeUtils.formatDate(period.getDateTo()));
				// The row carries the start and end dates separately and also the whole period as
				// one string from TimeUtils.formatPeriod.
				map.put("period", TimeUtils.formatPeriod(period));
				map.put("comment", contractTariff.getComment());
				map.put("pos", String.valueOf(contractTariff.getPosition()));
				list.add(map);
			}
			dataMap.put("contractTarifPlans", list);
		} else {
			setError(3, "Не задан код договора");
		}
	}

	/**
	 * список тарифных опций договора
	 */
	public void contractTariffOptions() throws BGException
	{
		int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
		if (contractId > 0) {
			Connection con = setup.getDBConnection();
			Date now = new Date();

			ContractTariffOptionDao contractTariffOptionDao = new ContractTariffOptionDao(con);
			// Options are listed for the contract relative to the same now instant.
			List<ContractTariffOption> contractTariffOptionList = contractTariffOptionDao.list(contractId, now);
			contractTariffOptionDao.close();

			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			// Option sums have their own setup key for the format pattern, with the same default
			// as the balance.
			DecimalFormat decimalFormat = new DecimalFormat(
					setup.get("web.api.contract.tariff.option.sum.format.pattern", "###,###,###,###.00"));

			for (ContractTariffOption contractTariffOption : contractTariffOptionList) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("id", String.valueOf(contractTariffOption.getId()));
				map.put("timeFrom", TimeUtils.formatDate(contractTariffOption.getTimeFrom()));
				map.put("timeTo", TimeUtils.formatDate(contractTariffOption.getTimeTo()));
				map.put("title", contractTariffOption.getOptionTitle());
				map.put("optionId", String.valueOf(contractTariffOption.getOptionId()));
				map.put("sum", decimalFormat.format(contractTariffOption.getSum()));
				list.add(map);
			}
			dataMap.put("contractTariffOptions", list);
		} else {
			setError(3, "Не задан код договора");
		}
	}

	/**
	 * список модулей, подключенных к договору
	 */
	public void contractModules() throws BGException
	{
		int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
		if (contractId > 0) {
			Connection con = setup.getDBConnection();

			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			// Unlike contractParameters, this method does not check that the contract exists; the
			// module list comes straight from ContractModuleManager.
			for (BGModule bgModule : new ContractModuleManager(con).getContractModules(contractId)) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("id", String.valueOf(bgModule.getId()));
				// String.valueOf turns a null title into the text "null".
				map.put("title", String.valueOf(bgModule.getTitle()));
				list.add(map);
			}
			dataMap.put("contractModules", list);
		} else {
			setError(3, "Не задан код договора");
		}
	}

	/**
	 * список новостей договора
	 */
	public void newsList() throws BGException
	{
		int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
		if (contractId > 0) {
			Connection con = setup.getDBConnection();

			ContractManager contractManager = new ContractManager(con);
			Contract contract = contractManager.getContractById(contractId);
			// The manager is used only for the existence check and is closed before the news
			// query, which goes through setup rather than this connection.
			contractManager.close();

			if (contract != null) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				// The second argument to getNewsList is null; the contract id is the filter.
				for (News newsItem : NewsManager.getNewsList(setup, null, contractId)) {
					Map<String, Object> map = new LinkedHashMap<String, Object>();
					map.put("id", String.valueOf(newsItem.getId()));
					map.put("date", TimeUtils.format(newsItem.getDate(), "dd.MM.yyyy"));
					// Title and body are wrapped in CDATA, which is why these rows are maps of
					// Object rather than String.
					map.put("title", new CDATA(newsItem.getTitle()));
					map.put("body", new CDATA(newsItem.getBody()));
					list.add(map);
				}
				dataMap.put("newsList", list);
			} else {
				setError(1, "Договор не найден");
			}
		} else {
			setError(3, "Не задан код договора");
		}
	}

	/**
	 * Shared by contractPayments and lastContractPayments. It turns a filled SearchResult into
	 * rows with type titles and formatted sums, then adds the total. It writes the keys
	 * contractPayments and totalSum.
	 */
	protected void paymentList(SearchResult<Payment> searchResult) throws BGException
	{
		Connection con = setup.getDBConnection();

		PaymentTypeDao paymentTypeDao = new PaymentTypeDao(con);
		// Payment types are looked up once into a map by id, with null passed as the id list.
		Map<Integer, PaymentType> paymentTypeMap = paymentTypeDao.getTypeMapByIds(null);
		paymentTypeDao.close();

		DecimalFormat decimalFormat = new DecimalFormat(setup.get("web.api.contract.payment.sum.format.pattern", "###,###,###,###.00"));

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Payment payment : searchResult.getList()) {
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("id", String.valueOf(payment.getId()));
			map.put("typeId", String.valueOf(payment.getTypeId()));
			PaymentType paymentType = paymentTypeMap.get(payment.getTypeId());
			// Payments whose type id is not in the map get the title "???".
			map.put("typeTitle", paymentType == null ? "???" : paymentType.getTitle());
			// Dates are written as day, month and four-digit year, separated by dots.
			map.put("date", TimeUtils.format(payment.getDate(), "dd.MM.yyyy"));
			map.put("comment", payment.getComment());
			map.put("sum", decimalFormat.format(payment.getSum()));
			list.add(map);
		}
		dataMap.put("contractPayments", list);
		// The total comes from the SearchResult as the DAO filled it, not from adding up the rows
		// here, and uses the same format as each row.
		dataMap.put("totalSum", decimalFormat.format(searchResult.getSum()));
	}
}
