/*
 * Assembles a balance summary for one contract and period in the WebBalanceData holder. The
 * month/year overload builds a Period, asks for up to three fallback items and delegates to the
 * Period overload. That overload loads the contract and adds its dependent sub-contracts. It then
 * reads summa1, payments, charges, reserves and per-service account sums, each through its own
 * DAOs closed by try-with-resources. The amounts accumulate into summa1 to summa4 and reserve, and
 * getSumma5 combines them. Last, it requests a web-messages event for the contract; any failure
 * surfaces as a BGMessageException.
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWebMessagesEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class ContractBalanceUtils {
	/**
	 * Получает расширенные данные о балансе
	 */
	public static WebBalanceData getWebBalanceData(Connection con, int contractId, int month, int year) throws BGMessageException {
		// The month is shifted down by one before the Period is built. The month and year stored
		// in the result are then read back from the Period, not taken from these arguments.
		Period period = new Period(year, month-1, 1, 32);

		// 3 is the lastItems count used when the period holds no payments or no charges.
		return getWebBalanceData(con, contractId, period, 3);
	}

	/**
	 * Получает расширенные данные о балансе
	 */
	public static WebBalanceData getWebBalanceData(Connection con, int contractId, Period period, int lastItems) throws BGMessageException {
		WebBalanceData webBalanceData = new WebBalanceData();

		// These stored values are bound into the contract_account query below, so that query
		// follows the Period's month and year.
		webBalanceData.setMonth(period.getMonthFrom());
		webBalanceData.setYear(period.getYearFrom());

		webBalanceData.setContractManager(new ContractManager(con));
		webBalanceData.setContract(webBalanceData.getContractManager().getContractById(contractId));

		List<Integer> contractIds = new ArrayList<Integer>();
		contractIds.add(contractId);

		// Ids from dependSubList join the main id, so payments, charges and account sums below
		// cover the sub-contracts too. Reserves and summa1 use contractId alone.
		if (Utils.notBlankString(webBalanceData.getContract().getDependSubList()))
			contractIds.addAll(Utils.toIntegerList(webBalanceData.getContract().getDependSubList()));

		try (BalanceUtils balanceUtils = new BalanceUtils(con)) {
			// summa1 is read only when the contract is not itself a dependent sub; otherwise it
			// keeps its zero default.
			if (!webBalanceData.getContract().isDependSub())
				webBalanceData.setSumma1(balanceUtils.getBalanceSumma1(period.getDateFrom(), contractId));


			try (PaymentDao paymentDao = new PaymentDao(con); PaymentTypeDao paymentTypeDao = new PaymentTypeDao(con)) {
				SearchResult<Payment> searchResult = new SearchResult<Payment>();
				searchResult.setList(paymentDao.getPaymentList(contractIds, period, null));
				// With no payments in the period, up to lastItems latest payments are shown instead. Their
				// sums still go into summa2.
				if(searchResult.getList().isEmpty())
					paymentDao.searchLastPaymentList(searchResult, contractIds, lastItems);

				webBalanceData.setPaymentList(searchResult.getList());

				// Distinct type ids, in first-seen order, so a single lookup fetches the type map
				// for every listed payment.
				List<Integer> typeIds = new ArrayList<Integer>();
				for (Payment payment : webBalanceData.getPaymentList()) {
					int typeId = payment.getTypeId();
					if (!typeIds.contains(typeId))
						typeIds.add(typeId);

					// Example: payments of 100 and 50 make summa2 150, whether they came from the
					// period search or from the fallback list.
					webBalanceData.setSumma2(webBalanceData.getSumma2().add(payment.getSum()));
				}

				webBalanceData.setPaymentTypeMap(paymentTypeDao.getTypeMapByIds(typeIds));
			}

			try (ChargeDao chargeDao = new ChargeDao(con); ChargeTypeDao chargeTypeDao = new ChargeTypeDao(con)) {
				// Charges follow the payment pattern: a period search, then up to lastItems latest
				// charges if none matched. All returned charges are summed into summa4.
				SearchResult<Charge> searchResult = new SearchResult<Charge>(period, null);
				chargeDao.searchChargeList(searchResult, contractIds);
				if(searchResult.getList().isEmpty()) {
					chargeDao.searchLastChargeList(searchResult, contractIds, lastItems);
				}

				webBalanceData.setChargeList(searchResult.getList());

				List<Integer> typeIds = new ArrayList<Integer>();
				for (Charge charge : webBalanceData.getChargeList()) {
					int typeId = charge.getTypeId();
					if (!typeIds.contains(typeId))
						typeIds.add(typeId);

					webBalanceData.setSumma4(webBalanceData.getSumma4().add(charge.getSum()));
				}

				webBalanceData.setChargeTypeMap(chargeTypeDao.getTypeMapByIds(typeIds));
			}

			try (ReserveDao reserveDao = new ReserveDao(con);
				 ReserveTypeDao reserveTypeDao = new ReserveTypeDao(con)) {
				// Reserves are read for the main contract only. Their total goes to reserve, not
				// into a summa field, so getSumma5 leaves it out.
				webBalanceData.setReserveList(reserveDao.getReserveList(contractId, period, 2));

				List<Integer> typeIds = new ArrayList<Integer>();
				BigDecimal reserveSum = BigDecimal.ZERO;
				for (Reserve reserve : webBalanceData.getReserveList()) {
					reserveSum = reserveSum.add(reserve.getSum());

					int typeId = reserve.getTypeId();
					if (!typeIds.contains(typeId))
						typeIds.add(typeId);
				}

				webBalanceData.setReserve(reserveSum);

				webBalanceData.setReserveTypeMap(reserveTypeDao.getTypeMapByIds(typeIds));
			}

			// -= Account =-
			String query = "SELECT t2.title, ROUND(t1.summa,2) FROM contract_account AS t1 LEFT JOIN service AS t2 ON t1.sid=t2.id WHERE cid IN ( " + Utils.toString(contractIds) + " ) AND mm=? AND yy=?";
			try (PreparedStatement ps = con.prepareStatement(query)) {
				ps.setInt(1, webBalanceData.getMonth());
				ps.setInt(2, webBalanceData.getYear());

				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					String[] row = new String[2];

					BigDecimal value = rs.getBigDecimal(2);
					String title = rs.getString(1);
					// A null title, which the LEFT JOIN yields when no service row matches, is
					// shown as "?".
					row[0] = title == null ? "?" : title;
					row[1] = String.valueOf(value);

					webBalanceData.getAccountList().add(row);

					webBalanceData.setSumma3(webBalanceData.getSumma3().add(value));
				}
				// Reached only on success; on an exception the result set is closed along with its
				// statement, since JDBC closes a statement's result set when the statement closes.
				rs.close();
			}

			// The event is requested only after all data is loaded, and it is kept on the result
			// so callers can reach it.
			webBalanceData.setEvent(new ContractWebMessagesEvent(contractId));
			EventProcessor.getInstance().request(webBalanceData.getEvent());
		} catch (Exception e) {
			// Any exception is rethrown as a BGMessageException built from its localized message
			// alone; the original exception object is not passed along.
			throw new BGMessageException(e.getLocalizedMessage());
		}

		return webBalanceData;
	}

	public static class WebBalanceData {
		/**
		 * -1 marks the month and year as unset until getWebBalanceData fills them.
		 */
		private int month = -1;
		private int year = -1;
		private BigDecimal summa1 = BigDecimal.ZERO;
		private BigDecimal summa2 = BigDecimal.ZERO;
		private BigDecimal summa3 = BigDecimal.ZERO;
		private BigDecimal summa4 = BigDecimal.ZERO;
		private BigDecimal reserve = BigDecimal.ZERO;
		private ContractManager contractManager = null;
		private Contract contract = null;
		private List<Charge> chargeList = null;
		private List<Payment> paymentList = null;
		private List<Reserve> reserveList = null;
		private Map<Integer, ChargeType> chargeTypeMap = null;
		private Map<Integer, PaymentType> paymentTypeMap = null;
		private Map<Integer, ReserveType> reserveTypeMap = null;

		/**
		 * Starts as an empty list, unlike the other lists, because account rows are appended to it
		 * instead of being set.
		 */
		private List<String[]> accountList = new ArrayList<String[]>();
		private ContractWebMessagesEvent event;

		public int getMonth() {
			return month;
		}

		public void setMonth(int month) {
			this.month = month;
		}

		public int getYear() {
			return year;
		}

		public void setYear(int year) {
			this.year = year;
		}

		public BigDecimal getSumma1() {
			return summa1;
		}

		public void setSumma1(BigDecimal summa1) {
			this.summa1 = summa1;
		}

		public BigDecimal getSumma2() {
			return summa2;
		}

		public void setSumma2(BigDecimal summa2) {
			this.summa2 = summa2;
		}

		public BigDecimal getSumma3() {
			return summa3;
		}

		public void setSumma3(BigDecimal summa3) {
			this.summa3 = summa3;
		}

		public BigDecimal getSumma4() {
			return summa4;
		}

		public void setSumma4(BigDecimal summa4) {
			this.summa4 = summa4;
		}

		public BigDecimal getReserve() {
			return reserve;
		}

		public void setReserve(BigDecimal reserve) {
			this.reserve = reserve;
		}

		/**
		 * summa1 plus summa2, minus summa3 and summa4; reserve is not included. Example: 100 + 50
		 * - 30 - 20 = 100.
		 */
		public BigDecimal getSumma5() {
			return summa1.add(summa2).subtract(summa3).subtract(summa4);
		}

		public ContractManager getContractManager() {
			return contractManager;
		}

		public void setContractManager(ContractManager contractManager) {
			this.contractManager = contractManager;
		}

		public Contract getContract() {
			return contract;
		}

		public void setContract(Contract contract) {
			this.contract = contract;
		}

		public List<Payment> getPaymentList() {
			return paymentList;
		}

		public void setPaymentList(List<Payment> paymentList) {
			this.paymentList = paymentList;
		}

		public Map<Integer, PaymentType> getPaymentTypeMap() {
			return paymentTypeMap;
		}

		public void setPaymentTypeMap(Map<Integer, PaymentType> paymentTypeMap) {
			this.paymentTypeMap = paymentTypeMap;
		}

		public List<Charge> getChargeList() {
			return chargeList;
		}

		public void setChargeList(List<Charge> chargeList) {
			this.chargeList = chargeList;
		}

		public Map<Integer, ChargeType> getChargeTypeMap() {
			return chargeTypeMap;
		}

		public void setChargeTypeMap(Map<Integer, ChargeType> chargeTypeMap) {
			this.chargeTypeMap = chargeTypeMap;
		}

		public List<Reserve> getReserveList() {
			return reserveList;
		}

		public void setReserveList(List<Reserve> reserveList) {
			this.reserveList = reserveList;
		}

		public Map<Integer, ReserveType> getReserveTypeMap() {
			return reserveTypeMap;
		}

		public void setReserveTypeMap(Map<Integer, ReserveType> reserveTypeMap) {
			this.reserveTypeMap = reserveTypeMap;
		}

		public List<String[]> getAccountList() {
			return accountList;
		}

		public void setAccountList(List<String[]> accountList) {
			this.accountList = accountList;
		}

		public ContractWebMessagesEvent getEvent() {
			return event;
		}

		public void setEvent(ContractWebMessagesEvent event) {
			this.event = event;
		}
	}

}
