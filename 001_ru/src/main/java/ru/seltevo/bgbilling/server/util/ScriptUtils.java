/*
 * Gives scripts helper operations over one JDBC connection: setting and reading contract
 * parameters, writing address parameters, creating and assigning tariffs, managing group
 * membership and removing contracts in bulk. Each DAO or manager is created lazily on first use
 * and shares the connection, and close() releases the helpers that were created. Bulk removal
 * either runs on this connection, committing after each contract when autocommit is off, or
 * spreads contract ids over worker threads that each open their own connection and stop when they
 * take -1 from their queue. The caller supplies the connection and keeps owning it.
 */
package ru.seltevo.bgbilling.server.util;

import seltevo.billing.server.admin.bean.AddressManager;
import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractAddressParamValue;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.bgbilling.server.bean.Constants;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

/**
 * AutoCloseable so try-with-resources releases the lazily created helpers; close() does not close
 * the connection passed in.
 */
public class ScriptUtils implements AutoCloseable {
	/**
	 * Used to format addresses, and cast to Setup to give worker threads their own connections.
	 */
	private DefaultServerSetup setup;
    /**
     * Every helper created by this instance is built on this connection.
     */
    private Connection con;

	/**
	 * Each helper field stays null until its accessor first runs; close() relies on that null
	 * check.
	 */
	private ContractParameterPrefDao _contractParameterPrefDao;
	private ContractParameterManager _contractParameterManager;
	private ContractTariffDao _contractTariffDao;
	private ContractRemover _remover;
	private ContractManager _contractManager;
	
	public ScriptUtils( DefaultServerSetup setup, Connection con ) {
		this.setup = setup;
		this.con = con;
	}

	/**
	 * Built once on first call and reused afterwards, so the object lives as long as this
	 * ScriptUtils.
	 */
	private ContractParameterPrefDao contractParameterPrefDao() {
		if (_contractParameterPrefDao == null) {
			_contractParameterPrefDao = new ContractParameterPrefDao(con);
		}
		return _contractParameterPrefDao;
	}

	private ContractParameterManager contractParameterManager() {
		if (_contractParameterManager == null) {
			_contractParameterManager = new ContractParameterManager(con);
		}
		return _contractParameterManager;
	}
	
	private ContractTariffDao contractTariffDao() {
		if (_contractTariffDao == null) {
			_contractTariffDao = new ContractTariffDao(con);
		}
		return _contractTariffDao;
	}
	
	private ContractRemover contractRemover() {
		if (_remover == null) {
			_remover = new ContractRemover(con, null);
		}
		return _remover;
	}

	private ContractManager contractManager() {
		if (_contractManager == null) {
			_contractManager = new ContractManager(con);
		}
		return _contractManager;
	}
	
	@Override
	public void close() throws BGException {
		if (_contractParameterPrefDao != null) 		_contractParameterPrefDao.close();
		if (_contractParameterManager != null)		_contractParameterManager.close();
		if (_contractTariffDao != null)				_contractTariffDao.close();
		if (_remover != null)						_remover.close();
	}
	
	
	/** устанвливает именованный параметр договру
	 * @param contractId номер договора
	 * @param parameterId номер параметра
	 * @param value значение парметра
	 * @throws BGException
	 */	
	public void addContractParameter( int contractId, int parameterId, String value) throws BGException {
		// Passes a null comment: date values then use the default dd.MM.yyyy pattern, and phone
		// and email contacts get no comment.
		addContractParameter(contractId, parameterId, value, null);
	}
	
	/**
	 * @param contractId номер договора
	 * @param parameterId номер параметра
	 * @param value значение парметра
	 * @param comment коментарий для некоторых типов параметров
	 * @throws BGException
	 */	
	public void addContractParameter( int contractId, int parameterId, String value, String comment) throws BGException {
		// Empty input leaves the parameter unchanged, so this method cannot clear a value.
		if (Utils.isEmptyString(value)) {
			return;
		}
		ContractParameterPrefDao contractParameterPrefDao = this.contractParameterPrefDao();
		// The result is not used here; the call only makes sure the shared manager exists.
		this.contractParameterManager();
		ContractParameterPref cpp = contractParameterPrefDao.get(parameterId);
		// A fresh ContractDao is opened for each call and closed when the switch ends.
		try (ContractDao contractDao = new ContractDao(con, 0)){
			switch( cpp.getType() ) {
				case TYPE_TEXT:
					contractDao.updateContractParameter(contractId, new EntityAttrText(contractId, parameterId, value));
					break;
				case TYPE_LIST:
					// Stays -1 unless a title matches, and the check below accepts only ids above
					// 0.
					int foundId = -1;
					try {
						String query = "SELECT id, title FROM " + Constants.TABLE_CONTRACT_PARAMETER_TYPE_LIST_VALUES + " WHERE pid=?";
						try (PreparedStatement ps = con.prepareStatement(query)) {
						ps.setInt(1, parameterId);
						try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							int id = rs.getInt(1);
							String title = rs.getString(2);
							// The match ignores case and surrounding spaces, and the first
							// matching row wins: the value " Yes " matches a stored title "yes ".
							// Blank titles are skipped.
							if (Utils.notBlankString(title) && value.trim().equalsIgnoreCase(title.trim())) {
								foundId = id;
								break;
							}
						}
						}
						}
					} catch (Exception e) {
						throw new BGException("error get list values", e);
					}
					if (foundId > 0) {
						contractDao.updateContractParameter(contractId, new EntityAttrList(contractId, parameterId, foundId, ""));
					} else {
						// Unknown titles raise a message exception rather than storing nothing.
						throw new BGMessageException("Значение списка (" + value + ") для pid=" + parameterId + " не найдено, cid=" + contractId);
					}
					break;
				case TYPE_PHONE:
					// Loads the stored phone attribute, or starts an empty one, so the new contact
					// is added to what is stored; the whole attribute is then written back.
					EntityAttrPhone attrPhone = contractDao.getContractParameterPhone(contractId, parameterId).orElse(new EntityAttrPhone(contractId, parameterId));
					attrPhone.addContact(value, comment);
					contractDao.updateContractParameter(contractId, attrPhone);
					break;
				case TYPE_EMAIL:
					// Same load, add and write-back sequence as for phones, applied to the email
					// attribute.
					EntityAttrEmail attrEmail = contractDao.getContractParameterEmail(contractId, parameterId).orElse(new EntityAttrEmail(contractId, parameterId));
					attrEmail.addContact(value, comment);
					contractDao.updateContractParameter(contractId, attrEmail);
					break;
				case TYPE_DATE:
					// For dates the comment doubles as the parse pattern; with no comment the
					// value must be in day.month.year form with dots.
					if (Utils.isBlankString(comment)) {
						comment = "dd.MM.yyyy";
					}

					Date date = TimeUtils.parseDate(value, comment);
					contractDao.updateContractParameter(contractId, new EntityAttrDate(contractId, parameterId, date));
					break;
				case TYPE_FLAG:
					contractDao.updateContractParameter(contractId, new EntityAttrBoolean(contractId, parameterId, Utils.parseBoolean(value)));
					break;
				default:
					// Address and other types end here with an unchecked exception, which callers
					// that catch only BGException will not handle; address values go through
					// addContractAddressParameter.
					throw new RuntimeException("unsupported type '" + cpp.getType() + "' parameter " + parameterId);
			}
		}
	}

	/** получить параметр по номеру и типу
	 * @param contractId номер договора
	 * @param parameterId номер параметра
	 * @return значение параметра
	 * @throws BGException
	 */
	public String getContractParameter( int contractId, int parameterId) throws BGException {
		ContractParameterPrefDao contractParameterPrefDao = this.contractParameterPrefDao();
		ContractParameterManager contractParameterManager = this.contractParameterManager();
		ContractParameterPref cpp = contractParameterPrefDao.get(parameterId);
		
		if (cpp == null) {
			throw new BGException("parameter pid="+parameterId+" not found");
		}
		
		try (ContractDao contractDao = new ContractDao(con, 0)){
			switch( cpp.getType() ) {
				case TYPE_TEXT:
					// Returns null when the contract has no value for this text parameter.
					return contractDao.getContractParameterTextAsString(contractId, parameterId).orElse(null);

				case TYPE_EMAIL:
				case TYPE_PHONE:
					// Email and phone values are read back as text through the shared manager.
					return contractParameterManager.getTextlikeParam(contractId, parameterId);
			}
		}
		// Reached for every other type, after the DAO has been closed.
		throw new BGException("unsupported type '" + cpp.getType() + "' parameter " + parameterId);
	}
	
	/**
	 * @param contractId номер договора
	 * @param pidAddress номер параметра
	 * @return адрес (AddressStruct) 
	 */
	public AddressStruct getContractParameterAddress(int contractId, int pidAddress) {
		// Builds a new AddressManager on each call.
		return new AddressManager(this.con).getAddress(contractId, pidAddress);
	}

	public void addContractAddressParameter(int cid, int pid, int countryId, int cityId, int streetId, int houseId, String flat, String streetUserValue, String houseUserValue)
			throws Exception {

		// Empty comment, used both for the directory lookup and for free-form addresses.
		String comment = "";
		ContractAddressParamValue capValue = new ContractAddressParamValue();

		// A positive houseId takes the address from the directory. Otherwise the text is assembled
		// from the caller's values: street "Main", house "5" and flat "12" give "Main, 5 - 12".
		if (houseId > 0) {
			AddressStruct addressStruct = AddressUtils.getAddressStruct(con, houseId, flat, "", null, null, comment);

			capValue.setHouseId(houseId);
			capValue.setFlat(addressStruct.getFlat());
			capValue.setRoom(addressStruct.getRoom());
			capValue.setPod(0);
			capValue.setFloor(0);
			capValue.setComment(addressStruct.getComment());

			// The same format key "0" is passed to AddressUtils.getAddress below, and the two are
			// kept equal.
			capValue.setFormatKey("0");

			String fullAddress = AddressUtils.getAddress(setup, addressStruct, "0");
			capValue.setAddress(fullAddress);
		} else {
			capValue.setHouseId(0);
			capValue.setFlat(null);
			capValue.setRoom("");
			capValue.setPod(0);
			capValue.setFloor(0);
			capValue.setComment(comment);

			capValue.setFormatKey(null);

			String fullAddress = streetUserValue + ", " + houseUserValue + " - " + flat;
			capValue.setAddress(fullAddress);
		}
		// Stores the parameter first, so the contract comment is rebuilt afterwards from the
		// stored value.
		contractParameterManager().updateAddressParam(cid, pid, capValue, 0);

		CommentPatternManager cpm = new CommentPatternManager(this.con);
		cpm.updateContractComment(cid);
	}
	
	/**
	 * список тарифов на сервере
	 * @return tariffMap
	 * @throws SQLException
	 */
	public Map<String, Integer> getBillingTariffMap() throws SQLException {
		// Keys are lower-cased, so lookups must lower-case too. When titles differ only by case,
		// the later row overwrites the earlier one.
		Map<String, Integer> tarifMap = new HashMap<>();
		String query = "SELECT id, title FROM tariff_plan";
		try (PreparedStatement ps = con.prepareStatement(query);
				ResultSet rs = ps.executeQuery()) {
		while (rs.next()) {
			tarifMap.put(rs.getString(2).toLowerCase(), rs.getInt(1));
		}
		}
		return tarifMap;
	}
	
	public int addNewTariff(String title) throws SQLException {
		// Creates a new tariff tree on each call, even for a title that already exists, and its id
		// goes into the new row.
		int treeId = new TariffTreeBuilder(con).createTree();
		String query = "INSERT INTO tariff_plan ( title, tree_id ) values ( ?, ? )";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setString(1, title);
		ps.setInt(2, treeId);
		ps.executeUpdate();
		// Read on the same connection right after the insert, before anything else runs on it.
		int tpId = ServerUtils.lastInsertId(con);
		ps.close();
		return tpId;
	}
	
	/***
	 * проставляет тариф договору с указанием даты
	 * @param cid номер договора
	 * @param tariffId номер тарифного плана
	 * @param date1 дата начала
	 * @param comment коментарий
	 * @throws BGException
	 */
	public void addContractTariff(int cid, int tariffId, Date date1, String comment) throws BGException {
		ContractTariff contractTariff = new ContractTariff();
		contractTariff.setContractId(cid);
		contractTariff.setTariffPlanId(tariffId);
		// Only the start date is set; the end of the period keeps the ContractTariff default.
		contractTariff.getPeriod().setDateFrom(date1);
		contractTariff.setComment(comment);
		this.contractTariffDao().update(contractTariff);

	}
	
	/**
	 * подключение договра к группе 
	 * @param contractId
	 * @param groupId
	 * @throws BGException
	 */
	public void addContractGroup(int contractId, int groupId) throws BGException {
		this.contractManager().addContractGroup(contractId, groupId);
	}
	
	/**
	 * удаление договра из группы
	 * @param contractId
	 * @param groupId
	 * @throws BGException
	 */
	public void deleteContractGroup(int contractId, int groupId) throws BGException {
		this.contractManager().deleteContractGroup(contractId, groupId);
	}
	
	/**
	 * проверка на вхадение договора в группу
	 * @param contractId
	 * @param contractGroups
	 * @return true, если договор входит хотя бы в одну из групп
	 * @throws BGException
	 */
	public boolean checkOnGroup(int contractId, long contractGroups) throws BGException {
		try {
			// gr is a bit mask. A contract matches when it shares any bit with contractGroups:
			// gr=4 with mask 6 gives 4&6=4>0, so it matches.
			String query = "SELECT id FROM contract WHERE id=" + contractId + " AND contract.gr&" + contractGroups + ">0 ";
			try (Statement ps = con.createStatement()) {
				try (ResultSet rs = ps.executeQuery(query)) {
					return rs.next();
				}
			}
		} catch (SQLException e) {
			throw new BGException("error sql check on group", e);
		}
	}

	public int removeContracts(int group) throws SQLException, BGException {
		// Turns a single group number into a mask through Utils.enumToMask before delegating.
		return removeContracts(Utils.enumToMask(String.valueOf(group)));
	}

	public int removeContracts(long groups) throws SQLException, BGException {
		return removeContracts(groups, null);
	}

	/**
	 * exceptIds is a comma-separated id list put straight into the query. When autocommit is off,
	 * each removal is committed on its own, so contracts already removed stay removed if a later
	 * one fails; the count covers only completed removals.
	 */
	public int removeContracts(long groups, String exceptIds) throws SQLException, BGException {
		ContractRemover remover = contractRemover();

		String query = "SELECT id FROM contract WHERE gr & ? > 0 ";
		if (Utils.notBlankString(exceptIds)) {
			query += " AND id NOT IN (" + exceptIds + ")";
		}
		int count = 0;
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setLong(1, groups);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int cid = rs.getInt(1);
					remover.removeContract(cid, false);
					count++;
					if (con.getAutoCommit() == false) {
						con.commit();
					}
				}
			}
		}
		return count;
	}

	/**
	 * многопоточное удаление договоров группы
	 * 
	 * @param group
	 * @param exceptIds
	 * @param theadCount
	 * @throws SQLException
	 * @throws BGException
	 */
	public void removeContractsMultiThread(int group, String exceptIds, int theadCount) throws SQLException, BGException {
		
		// The single group number is turned into a mask the same way as in removeContracts(int).
		long groups = Utils.enumToMask(String.valueOf(group));
		
		String query = "SELECT id FROM contract WHERE gr & ? > 0 ";
		if (Utils.notBlankString(exceptIds)) {
			query += " AND id NOT IN (" + exceptIds + ")";
		}

		// theadCount must be at least 1, because ids are spread with cid % theadCount. Each worker
		// holds one pool thread until it reads -1.
		ScheduledExecutorService service = Executors.newScheduledThreadPool(theadCount);
		List<RemoveThread> threads = new ArrayList<RemoveThread>();
		for (int i = 0; i < theadCount; i++) {
			RemoveThread thread = new RemoveThread((Setup) setup);
			threads.add(thread);
			service.execute(thread);
		}

		try {
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setLong(1, groups);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int cid = rs.getInt(1);
					// The same contract id always goes to the same worker: with 4 workers, cid 10
					// goes to index 2.
					int idx = cid % theadCount;
					threads.get(idx).addContract(cid);
				}
			}
		} finally {
			// Runs in finally so every worker gets its -1 even if the query fails; otherwise the
			// workers would block in take() and the pool would never end.
			for (int i = 0; i < theadCount; i++) {
				threads.get(i).finish();
			}
			service.shutdown();
		}
			service.awaitTermination(5, TimeUnit.HOURS);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Restores the interrupt flag before wrapping the exception.
			if (ex instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw new BGException("error remove contracts", ex);
		}
		// Checked only after the pool ends. The first worker error found is rethrown; other errors
		// are only printed.
		for (RemoveThread thread : threads) {
			if (thread.error != null) {
				throw new BGException("error remove contract", thread.error);
			}
		}
	}

	/**
	 * Removal worker with its own unbounded queue of contract ids, fed by
	 * removeContractsMultiThread and stopped by the value -1.
	 */
	private static class RemoveThread implements Runnable {
		BlockingQueue<Integer> queue = new LinkedBlockingQueue<Integer>();
		private final Setup setup;
		/**
		 * volatile so the calling thread sees the error after the pool has finished.
		 */
		private volatile Exception error;

		public RemoveThread(Setup setup) {
			this.setup = setup;
		}

		public void addContract(int contractId) throws InterruptedException {
			// The queue is unbounded, so put() does not block here.
			queue.put(contractId);
		}

		public void finish() throws InterruptedException {
			queue.put(-1);
		}

		@Override
		public void run() {

			ServerContext context = null;
			ThreadContext parentContext = null;
			try {
				// Each worker opens its own connection set, so removals never use the caller's
				// connection.
				try (ConnectionSet connectionSet = ConnectionSet.newInstance(setup, true)) {
					try (Connection con = connectionSet.getConnection()) {
						try (ContractRemover remover = new ContractRemover(con, null)) {
							context = new ServerContext(setup, connectionSet, 0, 0);
							// Pushes a ServerContext for this thread so code called during removal
							// can find it; pop in finally restores the parent context.
							parentContext = ServerContext.push(context);

							Integer cid = null;

							// -1 в очереди означает окончание работы
							while ((cid = queue.take()) != -1) {
								remover.removeContract(cid, false);
								if (con.getAutoCommit() == false) {
									con.commit();
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the worker stops and leaves any remaining queued ids unprocessed;
				// removals committed before the failure stay committed.
				error = e;
			} finally {
				ServerContext.pop(context, parentContext);
			}
		}
	}
}
