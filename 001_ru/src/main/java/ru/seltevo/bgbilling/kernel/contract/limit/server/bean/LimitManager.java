/*
 * Manages a contract's credit limit (the closesumma column of contract) and the records around it:
 * scheduled limit changes in contract_limit_period, client-initiated temporary lowerings in
 * contract_limit_manage, and a per-contract mode and expiry counter in contract_limit_manage_mode.
 * A client lowering passes through getContractLimitParameters for eligibility, then lowLimit,
 * which drops the limit and schedules a task that adds the amount back later. Payments passed to
 * clientPaymentEvent pay off open lowerings and restore the limit early through restoreLimit.
 * Otherwise the periodic pair initRestoreLimitTask and executeRestoreLimitTask applies due tasks
 * and marks unpaid lowerings expired. All methods work on the single Connection given to the
 * constructor, and the limit-changing ones serialize on the shared static limitMutex.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.LimitChangeTask;
import seltevo.billing.server.util.Config;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvtoStatus;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelManage;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.SystemLimitChangedEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public final class LimitManager {
    /**
     * The one connection every query here runs on; no method of this class closes it, so the
     * caller owns its lifecycle and transaction mode.
     */
    private Connection con;

    public LimitManager(Connection con) {
        this.con = con;
    }

    /**
     * Fills the given SearchResult with one page of period tasks for a contract, ordered by dt. A
     * null searchResult makes the call do nothing, while a result without a Page is an error.
     * Passing null or the ALL status code lists tasks of every status.
     */
    public void searchContractLimitAvto(SearchResult<ContractLimitAvto> searchResult, int contractId, String status) throws BGException {
        if (searchResult != null) {
            Page page = searchResult.getPage();
            if (page == null) {
                throw new BGException("Page is null");
            }
            List<ContractLimitAvto> list = searchResult.getList();
            boolean statusFilter = status != null && !ContractLimitAvtoStatus.ALL.getCode().equals(status);
            // The SQL_CALC_FOUND_ROWS hint lets ServerUtils.foundRows, called afterwards on the
            // same connection, report the total row count regardless of the page limit, so the two
            // must run back to back with no query in between.
            try(PreparedStatement ps = con.prepareStatement("SELECT SQL_CALC_FOUND_ROWS * FROM contract_limit_period WHERE cid=?"
                    + (statusFilter ? " AND status=?" : "") + " ORDER BY dt" + page.sqlLimit(), 1)) {
                ps.setInt(1, contractId);
                // The status parameter is bound only when the filter clause was appended, which
                // keeps placeholder positions in step with the query text.
                if (statusFilter) {
                    ps.setString(2, status);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ContractLimitAvto contractLimitAvto = new ContractLimitAvto();
                        contractLimitAvto.setId(rs.getInt("id"));
                        contractLimitAvto.setUserId(rs.getInt("uid"));
                        User user = UserMap.getUser(contractLimitAvto.getUserId());
                        // Users missing from UserMap are shown as "???" instead of failing the
                        // whole search.
                        contractLimitAvto.setUserName(user == null ? "???" : user.getName());
                        contractLimitAvto.setDate(rs.getDate("dt"));
                        contractLimitAvto.setValue(rs.getBigDecimal("value"));
                        contractLimitAvto.setStatus(rs.getString("status"));
                        list.add(contractLimitAvto);
                    }
                }
                page.setRecordCount(ServerUtils.foundRows(con));
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        }
    }

    /**
     * Returns the still-active (ON) tasks of a contract ordered by date, each flagged when a
     * contract_limit_manage row points to it through clp_id. Any error is printed and the list
     * collected so far is returned instead of an exception.
     */
    public List<LimitChangeTask> getContractMoveTasks(int contractId) {
        List<LimitChangeTask> result = new ArrayList<>();
        try {
            // The LEFT JOIN keeps tasks without a linked request; for them low_id is NULL, which
            // getInt reads as 0 and getMoveFromRSContract turns into createByContract=false.
            String query = "SELECT per.*, low.id as low_id FROM contract_limit_period as per LEFT JOIN " +
                    "contract_limit_manage as low ON per.id=low.clp_id WHERE per.cid=? AND per.status=? ORDER BY dt";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, contractId);
            ps.setString(2, ContractLimitAvtoStatus.ON.getCode());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getMoveFromRSContract(rs));
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts one task row from the bean's contract, date, user, delta and status and returns the
     * id generated by the database. The task's status must be set, because getStatus().getCode()
     * is read.
     */
    public int addMoveTask(LimitChangeTask task) throws BGException {
        int id = -1;
        String query = "INSERT INTO contract_limit_period SET cid=?, dt=?, uid=?, value=?, status=?";
        try {
            // RETURN_GENERATED_KEYS is what lets lastInsertId read the new row's id from this
            // statement; lowLimit relies on that id to link its request row to the task.
            try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
                ps.setInt(1, task.getContractId());
                ps.setDate(2, TimeUtils.convertDateToSqlDate(task.getDate()));
                ps.setInt(3, task.getUserId());
                ps.setBigDecimal(4, task.getDeltaSum());
                ps.setString(5, task.getStatus().getCode());
                ps.executeUpdate();
                id = ServerUtils.lastInsertId(ps);
            }
        } catch (SQLException ex) {
            throw new BGException(ex.getMessage());
        }
        return id;
    }

    /**
     * Sets each listed task to CANCEL unless a client lowering request of the same contract is
     * linked to it, in which case a BGMessageException stops the loop. Ids handled before the
     * refused one have already been updated, so all-or-nothing behaviour needs a transaction
     * around the call. Rows are only re-statused, never deleted.
     */
    public void cancelMoveTask(int contractId, List<Integer> taskIds) throws BGException {
        String querySelect = "SELECT id FROM contract_limit_manage WHERE cid=? AND clp_id=?";
        String queryUpdate = "UPDATE contract_limit_period SET status=? WHERE id=?";
        try {
            try(PreparedStatement psSelect = con.prepareStatement(querySelect);
                PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {
                for (int taskId : taskIds) {
                    psSelect.setInt(1, contractId);
                    psSelect.setInt(2, taskId);
                    // Only the existence of a matching row matters; the selected id is never read.
                    boolean fl = psSelect.executeQuery().next();
                    if (fl) {
                        throw new BGMessageException("Данное изменение создано для восстановления лимита после его понижения клиентом. Его нельзя удалить.");
                    }
                    psUpdate.setString(1, ContractLimitAvtoStatus.CANCEL.getCode());
                    psUpdate.setInt(2, taskId);
                    psUpdate.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Runs cancelMoveTask for the single task first, so a refusal there aborts before the DELETE
     * of linked requests and the log removal run.
     */
    public void deleteMoveTaskAndLog(int taskId, int contractId, int userId) throws BGException {
        String queryDelete = "DELETE FROM contract_limit_manage WHERE clp_id=? AND cid=?";
        try {
            try(PreparedStatement ps = con.prepareStatement(queryDelete);
                ContractLimitLogManager contractLimitLogManager = new ContractLimitLogManager(con)) {
                cancelMoveTask(contractId, Arrays.asList(taskId));
                ps.setInt(1, taskId);
                ps.setInt(2, contractId);
                ps.executeUpdate();
                contractLimitLogManager.deleteContractLimitLog(contractId, -1);
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Loads every task of every contract regardless of status, ordered by contract id; the whole
     * table is read into memory.
     */
    public List<LimitChangeTask> getFullTaskList() throws BGException {
        List<LimitChangeTask> result = new ArrayList<>();
        String query = "SELECT * FROM contract_limit_period ORDER BY cid";
        try {
            try(PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getMoveFromRS(rs));
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Maps the columns shared by both task queries; the stored status code is turned back into an
     * enum through getStatusByCode on the ALL constant.
     */
    private LimitChangeTask getMoveFromRS(ResultSet rs) throws SQLException {
        LimitChangeTask limitMove = new LimitChangeTask();
        limitMove.setId(rs.getInt("id"));
        limitMove.setContractId(rs.getInt("cid"));
        limitMove.setDate(rs.getDate("dt"));
        limitMove.setUserId(rs.getInt("uid"));
        limitMove.setDeltaSum(rs.getBigDecimal("value"));
        limitMove.setStatus(ContractLimitAvtoStatus.ALL.getStatusByCode(rs.getString("status")));
        return limitMove;
    }

    //выборка с поиском записей, созданных как ответ на создание записи из Контрактов и её наличие помечается
    private LimitChangeTask getMoveFromRSContract(ResultSet rs) throws SQLException {
        LimitChangeTask limitMove = getMoveFromRS(rs);
        limitMove.setCreateByContract(rs.getInt("low_id") != 0);
        return limitMove;
    }


    /**
     * Writes a log entry and then sets the limit to the given absolute value (not a delta), both
     * under limitMutex so the change cannot interleave with the restore or payment logic. The log
     * is written before the UPDATE, so a failing UPDATE leaves the log entry behind unless the
     * caller rolls back.
     */
    public void updateContractLimit(int userId, BigDecimal limitValue, int contractId, String comment, int days) throws BGException {
        synchronized (limitMutex) {
            ContractLimitLog contractLimitLog = ContractLimitLog.builder()
                    .setUserId(userId)
                    .setLimitValue(limitValue)
                    .setContractId(contractId)
                    .setComment(comment)
                    .setDays(days)
                    .build();
            try(ContractLimitLogManager contractLimitLogManager = new ContractLimitLogManager(con);
                PreparedStatement ps = con.prepareStatement("UPDATE contract SET closesumma=? WHERE id=?")) {
                contractLimitLogManager.addContractLimitLog(contractLimitLog);
                ps.setBigDecimal(1, limitValue);
                ps.setInt(2, contractId);
                ps.executeUpdate();
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        }
    }

    /**
     * Static lock shared by all instances in the process: updateContractLimit,
     * executeRestoreLimitTask, restoreLimit, clientPaymentEvent and lowLimit take it so their
     * read-modify-write changes of closesumma and the request rows do not interleave. restoreLimit
     * and updateContractLimit are entered while the lock is already held, which works because Java
     * monitors are reentrant.
     */
    public static final Object limitMutex = new Object();

    /**
     * Status codes stored in contract_limit_manage.status. Their numeric order matters:
     * clientPaymentEvent selects open requests with status < VPAY_PAYOFFED, which takes 0 and 1
     * and leaves out paid (2) and expired (3).
     */
    public static final int VPAY_NOT_PAYOFFED = 0;
    public static final int VPAY_PARTIAL_PAYOFFED = 1;
    public static final int VPAY_PAYOFFED = 2;
    public static final int VPAY_EXPIRED = 3;

    /**
     * Statements prepared by initRestoreLimitTask and reused by executeRestoreLimitTask for every
     * row; they stay null until init succeeds, so init must run first.
     */
    private PreparedStatement psSelectPeriodLimits;
    private PreparedStatement psUpdatePeriodLimit;
    private PreparedStatement psDeletePeriodLimit;
    private PreparedStatement psUpdateLimit;
    private PreparedStatement psGetUserLimitMove;
    private PreparedStatement psUpdateUserLimitMoveStatus;

    private PreparedStatement psUpdateUserLimitManageMode;
    private PreparedStatement psInsertManageMode;

    /**
     * Prepares every statement for one restore run and binds the cutoff date now, so the later
     * execute picks ON tasks dated on or before this date even if it runs later. Returns true only
     * when all statements were prepared; on failure the error is printed, false is returned and
     * executeRestoreLimitTask must not be called.
     */
    public boolean initRestoreLimitTask(Calendar date) {
        boolean result = false;
        try {
            String query = "SELECT id, cid, value FROM contract_limit_period WHERE dt<=? AND status=?" +
                    " ORDER BY id";
            psSelectPeriodLimits = con.prepareStatement(query);
            psSelectPeriodLimits.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
            psSelectPeriodLimits.setString(2, ContractLimitAvtoStatus.ON.getCode());
            query = "UPDATE contract_limit_period SET status=? WHERE id=?";
            psUpdatePeriodLimit = con.prepareStatement(query);
            // The new status OFF is bound once here; executeRestoreLimitTask only sets the id for
            // each row.
            psUpdatePeriodLimit.setString(1, ContractLimitAvtoStatus.OFF.getCode());
            // The one-year cleanup uses the database clock, not the date passed to this method.
            query = "DELETE FROM contract_limit_period WHERE dt< NOW() - INTERVAL 1 YEAR";
            psDeletePeriodLimit = con.prepareStatement(query);
            // Subtracting the stored value adds a lowering back: lowLimit stores a delta of -sum,
            // so with sum 50 the new limit is closesumma - (-50), i.e. 50 higher.
            query = "UPDATE contract SET closesumma=closesumma-? WHERE id=?";
            psUpdateLimit = con.prepareStatement(query);
            query = "SELECT * FROM contract_limit_manage WHERE clp_id=? AND cid=? ";
            psGetUserLimitMove = con.prepareStatement(query);
            // Marking a request also clears its clp_id, detaching it from its task so the task is
            // no longer reported as created by a client lowering.
            psUpdateUserLimitMoveStatus = con.prepareStatement("UPDATE contract_limit_manage " +
                    "SET status=?, clp_id = NULL WHERE id=? ");
            psUpdateUserLimitManageMode = con.prepareStatement("UPDATE contract_limit_manage_mode SET cnt=cnt+1 WHERE cid=?");
            psInsertManageMode = con.prepareStatement("INSERT INTO contract_limit_manage_mode SET cid=?, mode=?, cnt=?");
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * For each due ON task: marks it OFF, applies its nonzero delta to the limit, settles the
     * linked client request, then publishes limit-change events and logs the new limit with user 0
     * and the given comment. Afterwards it deletes tasks older than a year. Errors are printed,
     * not thrown, so a failure stops the loop midway with earlier rows already changed unless the
     * connection is transactional.
     */
    public void executeRestoreLimitTask(Calendar now, ContractDao contractDao, String comment) {
        synchronized (limitMutex) {
            try (ContractLimitLogManager contractLimitLogManager = new ContractLimitLogManager(con);
                 BalanceUtils balanceUtils = new BalanceUtils(con);
                 ResultSet rs = psSelectPeriodLimits.executeQuery()) {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    int contractId = rs.getInt(2);
                    BigDecimal value = Utils.maskNull(rs.getBigDecimal(3));
                    // пометить идентификатор перила как выполненный
                    psUpdatePeriodLimit.setInt(2, id);
                    psUpdatePeriodLimit.executeUpdate();
                    // возврат лимита (если изменение не нулевое)
                    if (value.compareTo(BigDecimal.ZERO) != 0) {
                        psUpdateLimit.setBigDecimal(1, value);
                        psUpdateLimit.setInt(2, contractId);
                        psUpdateLimit.executeUpdate();
                        // The contract is loaded only after the limit UPDATE; when it is missing,
                        // the request settlement, the events and the log entry are all skipped.
                        Contract contract = contractDao.get(contractId);
                        if (contract != null) {
                            BigDecimal contractBalance = balanceUtils.getBalance(new Date(), contract);
                            psGetUserLimitMove.setInt(1, id);
                            psGetUserLimitMove.setInt(2, contractId);
                            try(ResultSet rs2 = psGetUserLimitMove.executeQuery()) {
                                if (rs2.next()) {
                                    // A balance still below the limit when the task comes due
                                    // means the lowering was not paid back: the request becomes
                                    // expired (only once, an already expired one is left alone)
                                    // and the contract's expiry counter grows, which
                                    // getContractLimitParameters compares with maxExpiredForBlock.
                                    // Otherwise the request is recorded as paid.
                                    if (contractBalance.compareTo(contract.getBalanceLimit()) < 0) {
                                        if (rs2.getInt("status") != VPAY_EXPIRED) {
                                            psUpdateUserLimitMoveStatus.setInt(1, VPAY_EXPIRED);
                                            // обновить заявку пользоватлея на возврат лимита в состояние "просрочен"
                                            psUpdateUserLimitMoveStatus.setInt(2, rs2.getInt("id"));
                                            psUpdateUserLimitMoveStatus.executeUpdate();
                                            // измениить статистику проссроченных невыплаченных заявл
                                            psUpdateUserLimitManageMode.setInt(1, contractId);
                                            // When the contract has no mode row yet, the UPDATE
                                            // touches nothing and a row is inserted with
                                            // MODE_ENABLED and a count of 1, the same state an
                                            // increment from zero would give.
                                            if (psUpdateUserLimitManageMode.executeUpdate() <= 0) {
                                                psInsertManageMode.setInt(1, contractId);
                                                psInsertManageMode.setInt(2, MODE_ENABLED);
                                                psInsertManageMode.setInt(3, 1);
                                                psInsertManageMode.executeUpdate();
                                            }
                                        }
                                    } else {
                                        psUpdateUserLimitMoveStatus.setInt(1, VPAY_PAYOFFED);
                                        // обновить заявку пользоватлея на возврат лимита в состояние "выплачен"
                                        psUpdateUserLimitMoveStatus.setInt(2, rs2.getInt("id"));
                                        psUpdateUserLimitMoveStatus.executeUpdate();
                                    }
                                }
                            }

                        // Both events carry the limit as read from the contract loaded after the
                        // change.
                        EventProcessor.getInstance().publish(new SystemLimitChangedEvent(contractId, contract.getBalanceLimit()));
                        EventProcessor.getInstance().publish(new LimitChangedEvent(contractId, contract.getBalanceLimit()));

                        ContractLimitLog contractLimitLog = ContractLimitLog.builder()
                                .setUserId(0)
                                .setLimitValue(contract.getBalanceLimit())
                                .setContractId(contractId)
                                .setComment(comment)
                                .build();

                        contractLimitLogManager.addContractLimitLog(contractLimitLog);
                        }
                    }
                }

                // удаляем задачи старше года
                psDeletePeriodLimit.executeUpdate();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Values of contract_limit_manage_mode.mode. When a contract has no row, getLimitMode and
     * getContractLimitParameters fall back to 1, i.e. MODE_DISABLED, so such a contract cannot
     * lower its limit.
     */
    private static final int MODE_ENABLED = 0;
    private static final int MODE_DISABLED = 1;
    private static final int MODE_DISABLED_FOR_EXPIRED = 2;

    /**
     * Applies a paid-off lowering at once instead of waiting for its task: deletes the task row,
     * detaches every request pointing to it, shifts the limit by -limitValue and logs the
     * resulting limit with user 0. clientPaymentEvent passes the negated request sum, so for a
     * request of 50 limitValue is -50 and closesumma grows by 50. A zero value does nothing,
     * leaving the task in place.
     */
    private static void restoreLimit(Connection con, int id, int contractId, BigDecimal limitValue) throws BGException {
        synchronized (limitMutex) {
            try {
                // только ненулевое изменение
                if (limitValue.compareTo(BigDecimal.ZERO) != 0) {
                    // удаление задачи из периода
                    String query = "DELETE FROM contract_limit_period WHERE id=?";
                    PreparedStatement psDeletePeriodLimit = con.prepareStatement(query);
                    psDeletePeriodLimit.setInt(1, id);
                    psDeletePeriodLimit.executeUpdate();
                    psDeletePeriodLimit.close();
                    // отвязываем заявку пользователя от удалённой задачи
                    query = "UPDATE contract_limit_manage SET clp_id = NULL  WHERE clp_id=?";
                    PreparedStatement updateLimitManage = con.prepareStatement(query);
                    updateLimitManage.setInt(1, id);
                    updateLimitManage.executeUpdate();
                    updateLimitManage.close();
                    // обновление лимита
                    query = "UPDATE contract SET closesumma=closesumma-? WHERE id=?";
                    PreparedStatement psUpdateLimit = con.prepareStatement(query);
                    psUpdateLimit.setBigDecimal(1, limitValue);
                    psUpdateLimit.setInt(2, contractId);
                    psUpdateLimit.executeUpdate();
                    psUpdateLimit.close();
                    //Лог для события
                    try (ContractDao contractDao = new ContractDao(con, 0)) {
                        Contract contract = contractDao.get(contractId);
                        if (contract != null) {
                            try(ContractLimitLogManager contractLimitLogManager = new ContractLimitLogManager(con)) {
                                ContractLimitLog contractLimitLog = ContractLimitLog.builder()
                                        .setLimitValue(contract.getBalanceLimit())
                                        .setUserId(0)
                                        .setContractId(contractId)
                                        .setComment("Изменение лимита на " + limitValue.toPlainString())
                                        .build();
                                contractLimitLogManager.addContractLimitLog(contractLimitLog);
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                throw new BGException(ex);
            }
        }
    }

    /**
     * Applies an incoming payment to the contract's open lowering requests (not paid or partially
     * paid), in the order the database returns them. Once the money available for a request
     * reaches its sum, the request is marked paid, the limit is restored and the surplus carries
     * over to the next request. The first request that cannot be covered gets its status adjusted
     * and ends the loop.
     */
    public static void clientPaymentEvent(final Connection con, final PaymentEvent event) throws BGException {
        synchronized (limitMutex) {
            try {
                // таблица заявок пользователя на возврат лимита
                PreparedStatement ps = con.prepareStatement("SELECT * FROM contract_limit_manage WHERE cid=? AND status<?");
                ps.setInt(1, event.getContractId());
                ps.setInt(2, VPAY_PAYOFFED);
                ResultSet rs = ps.executeQuery();
                PaymentDao paymentDao = new PaymentDao(con);
                // rest starts as the whole payment and, after each paid-off request, becomes the
                // surplus left for the next one.
                BigDecimal rest = event.getPayment().getSum();

                // i counts rows so that the first request gets the payment id appended to its
                // pids, while later ones get the carried amount stored in their rest column.
                int i = 0;
                while (rs.next()) {
                    i++;
                    int status = rs.getInt("status");
                    int id = rs.getInt("id");
                    BigDecimal limitSumm = rs.getBigDecimal("summ");
                    int cid = event.getContractId();
                    List<Integer> pids = Utils.toIntegerList(rs.getString("pids"));
                    // сумма возврата лимита
                    BigDecimal sum = rest.add(rs.getBigDecimal("rest"));
                    for (Integer pid : pids) {
                        Payment p = paymentDao.get(pid);
                        if (p != null) {
                            sum = sum.add(p.getSum());
                        }
                    }
                    // учет платежей
                    if (i == 1) {
                        PreparedStatement psUpdate = con.prepareStatement("UPDATE contract_limit_manage SET pids=? WHERE id=?");
                        pids.add(event.getPayment().getId());
                        psUpdate.setString(1, Utils.toString(pids));
                        psUpdate.setInt(2, id);
                        psUpdate.executeUpdate();
                        psUpdate.close();
                    }
                    else {
                        PreparedStatement psUpdate = con.prepareStatement("UPDATE contract_limit_manage SET rest=? WHERE id=?");
                        psUpdate.setBigDecimal(1, rest);
                        psUpdate.setInt(2, id);
                        psUpdate.executeUpdate();
                        psUpdate.close();
                    }

                    // Paid off: date2 becomes the payment's date, and restoreLimit removes the
                    // linked task (clp_id) so executeRestoreLimitTask will not apply it a second
                    // time.
                    if (sum.compareTo(limitSumm) >= 0) {
                        // помечаем заявку состояние выплачена
                        PreparedStatement psUpdate = con.prepareStatement("UPDATE contract_limit_manage SET status=?, date2=? WHERE id=?");
                        psUpdate.setInt(1, VPAY_PAYOFFED);
                        psUpdate.setDate(2, TimeUtils.convertDateToSqlDate(event.getPayment().getDate()));
                        psUpdate.setInt(3, id);
                        psUpdate.executeUpdate();
                        psUpdate.close();
                        // двигаем лимит и отменяем перил
                        int limitPeriodId = rs.getInt("clp_id");
                        restoreLimit(con, limitPeriodId, cid, limitSumm.negate());//производим операцию
                        rest = sum.subtract(limitSumm);
                    }
                    else {
                        // A non-positive total resets the request to not paid, any positive
                        // shortfall marks it partial; each UPDATE is issued only when the status
                        // actually changes.
                        if (sum.compareTo(BigDecimal.ZERO) <= 0 && status != VPAY_NOT_PAYOFFED) {
                            PreparedStatement psUpdate = con.prepareStatement("UPDATE contract_limit_manage SET status=? WHERE id=?");
                            psUpdate.setInt(1, VPAY_NOT_PAYOFFED);
                            psUpdate.setInt(2, id);
                            psUpdate.executeUpdate();
                            psUpdate.close();
                        }
                        else if( status != VPAY_PARTIAL_PAYOFFED ) {
                            PreparedStatement psUpdate = con.prepareStatement("UPDATE contract_limit_manage SET status=? WHERE id=?");
                            psUpdate.setInt(1, VPAY_PARTIAL_PAYOFFED);
                            psUpdate.setInt(2, id);
                            psUpdate.executeUpdate();
                            psUpdate.close();
                        }
                        // Later requests are not looked at while an earlier one stays open, so
                        // money is never spread past an unpaid request.
                        break;
                    }
                }
                rs.close();
                ps.close();
                paymentDao.close();
            } catch (SQLException e) {
                throw new BGException(e);
            }
        }
    }

    /**
     * Reads parameter sets from keys contract.limit.N.*, with N starting at 1 and stopping at the
     * first N without a .groups key; with sets 1 and 3 defined but not 2, only set 1 is loaded.
     * Missing numeric keys fall back to the defaults shown: mindays 1, maxdays 10, delaydays 30,
     * minsumm 10, maxsumm 100, minlimit -100, and 0 for the three counters.
     */
    public static final List<ContractLimitParameters> load(Setup setup) {
        List<ContractLimitParameters> result = new ArrayList<>();
        int i = 1;
        String prefix = "contract.limit.1";
        String _groups = setup.get(prefix + ".groups",null);
        while (_groups != null) {
            Set<Integer> groupIds = Utils.toIntegerSet(_groups);
            int maxNotPayoffed = setup.getInt(prefix + ".maxnotpayoffed", 0);
            int maxPartialPayoffed = setup.getInt(prefix + ".maxpartialpayoffed", 0);
            int maxExpiredForBlock = setup.getInt(prefix + ".maxexpiredforblock", 0);
            int minDays = setup.getInt(prefix + ".mindays", 1);
            int maxDays = setup.getInt(prefix + ".maxdays", 10);
            int delayDays = setup.getInt(prefix + ".delaydays", 30);
            BigDecimal minSumm = setup.getBigDecimal(prefix + ".minsumm", new BigDecimal(10));
            BigDecimal maxSumm = setup.getBigDecimal(prefix + ".maxsumm", new BigDecimal(100));
            BigDecimal minLimit = setup.getBigDecimal(prefix + ".minlimit", new BigDecimal(-100));

            result.add(new ContractLimitParameters(groupIds, maxNotPayoffed, maxPartialPayoffed, maxExpiredForBlock,
                    minDays, maxDays, delayDays, minSumm, maxSumm, minLimit));
            i++;
            prefix = "contract.limit." + i;
            _groups = setup.get(prefix + ".groups",null);
        }
        return result;
    }

    /**
     * Config subclass that builds the parameter list from the server setup in its constructor, so
     * getContractLimitParameters can obtain it through setup.getConfig.
     */
    private static class Conf extends Config {
        final List<ContractLimitParameters> contractLimitParameters;

        public Conf(int mid, ParameterMap moduleSetup, Setup serverSetup) {
            super(mid, moduleSetup, serverSetup);
            this.contractLimitParameters = load(serverSetup);
        }
    }

    /**
     * Converts the old contract bean through getNewContract and delegates to the overload below.
     */
    @Deprecated
    public ContractLimitParameters getContractLimitParameters(final Setup setup, final seltevo.billing.server.contract.bean.Contract contract) throws BGException {
        return getContractLimitParameters(setup, contract.getNewContract());
    }

    /**
     * Finds the first parameter set whose ids overlap the contract's labels and checks that the
     * contract may lower its limit now; returns that set or throws a BGMessageException with
     * user-facing text. The checks run in order: stored mode, expiry counter against
     * maxExpiredForBlock, counts of unpaid and partial requests against their maxima, and the
     * delay since the last lowering. No matching set, including a contract without labels, also
     * ends with the blocked message.
     */
    public ContractLimitParameters getContractLimitParameters(final Setup setup, final Contract contract) throws BGException {
        List<ContractLimitParameters> contractLimitParameters = setup.getConfig(0, Conf.class).contractLimitParameters;
        // Falls back to parsing the setup directly when the config object holds no list.
        if (contractLimitParameters == null) {
            contractLimitParameters = load(setup);
        }

        for (ContractLimitParameters l : contractLimitParameters) {
            try {
                ContractLabelManager contractLabelManager = new ContractLabelManager(con);

                List<Integer> contractLableIds = contractLabelManager.getContractLabelIds(contract.getId());

                if( l.getContractLabelIds().stream().anyMatch(a -> contractLableIds.contains(a)) ) {
                    // Defaults are MODE_DISABLED and 0, so a contract without a
                    // contract_limit_manage_mode row is refused; if several rows exist, the last
                    // one read wins.
                    int mode = 1;
                    int cnt = 0;
                    try(PreparedStatement ps = con.prepareStatement("SELECT mode, cnt FROM contract_limit_manage_mode WHERE cid=?")) {
                        ps.setInt(1, contract.getId());
                        try(ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                mode = rs.getInt(1);
                                cnt = rs.getInt(2);
                            }
                        }
                    }
                    switch (mode) {
                        case MODE_DISABLED:
                            throw new BGMessageException("Возможность понижения лимита заблокирована");
                        case MODE_DISABLED_FOR_EXPIRED:
                            throw new BGMessageException(setup.get("limit.max.nopayed.msg", "Превышено максимальное количество просроченных понижений. Возможность понижения лимита заблокирована"));
                        default: {
                            // Reaching the threshold blocks for good: with maxExpiredForBlock 2
                            // and cnt 2, MODE_DISABLED_FOR_EXPIRED is stored with user 0
                            // (setLimitManageMode also resets cnt to 0) before the refusal. A
                            // threshold of 0 turns this check off.
                            if (l.getMaxExpiredForBlock() > 0 && l.getMaxExpiredForBlock() <= cnt) {
                                setLimitManageMode(0, contract.getId(), MODE_DISABLED_FOR_EXPIRED);
                                throw new BGMessageException(setup.get("limit.max.nopayed.msg", "Превышено максимальное количество просроченных понижений. Возможность понижения лимита заблокирована"));
                            }
                            int notPayoffed = 0;
                            int partialPayoffed = 0;
                            try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(id) FROM contract_limit_manage WHERE cid=? AND status=?")) {
                                ps.setInt(1, contract.getId());
                                ps.setInt(2, VPAY_NOT_PAYOFFED);
                                try (ResultSet rs = ps.executeQuery()) {
                                    notPayoffed = rs.next() ? rs.getInt(1) : 0;
                                }
                                ps.setInt(2, VPAY_PARTIAL_PAYOFFED);
                                try (ResultSet rs = ps.executeQuery()) {
                                    partialPayoffed = rs.next() ? rs.getInt(1) : 0;
                                }
                            }
                            // The maxima are upper bounds on open requests; with the default
                            // maxNotPayoffed of 0, a single unpaid request already refuses (0 <
                            // 1).
                            if (l.getMaxNotPayoffed() < notPayoffed || l.getMaxPartialPayoffed() < partialPayoffed) {
                                throw new BGMessageException(setup.get("limit.max.current.msg", "Вы не можете в данный момент понизить лимит. Превышено максимальное количество не погашенных и/или частично погашенных понижений"));
                            }

                            // date1 of the newest request plus delayDays must not be after today.
                            // Example: last lowering 5 days ago with delaydays 30 refuses until 25
                            // days from today, when the two dates become equal. Only the date part
                            // is compared.
                            LocalDate lastDate = null;
                            try (PreparedStatement ps = con.prepareStatement("SELECT MAX(date1) FROM contract_limit_manage WHERE cid=?")) {
                                ps.setInt(1, contract.getId());
                                try (ResultSet rs = ps.executeQuery()) {
                                    while (rs.next()) {
                                        Timestamp timestamp = rs.getTimestamp(1);
                                        lastDate = timestamp != null ? TimeUtils.convertTimestampToLocalDateTime(timestamp).toLocalDate() : null;
                                    }
                                }
                            }
                            if (lastDate != null) {
                                lastDate = lastDate.plusDays(l.getDelayDays());
                                if (lastDate.isAfter(LocalDate.now())) {
                                    throw new BGMessageException(setup.get("limit.delay.msg", "Вы не можете в данный момент понизить лимит. Функция заблокирована до " + TimeUtils.format(lastDate, "dd.MM.yyyy")));
                                }
                            }
                        }
                    }
                    // The loop returns on the first matching set, so the order of the
                    // contract.limit.N sets decides which one applies when a contract matches
                    // several.
                    return l;

                }
            } catch (SQLException e) {
                throw new BGException(e);
            }
        }

        throw new BGMessageException("Возможность понижения лимита заблокирована");
    }

    /**
     * Lowers the contract limit by sum for days days: sets the limit to the current limit minus
     * sum, schedules a task dated now plus days with delta -sum that adds it back, and records a
     * NOT_PAYOFFED request linking the task, the amount, the start time (date1) and the planned
     * restore time (date2). Example: limit 0, sum 50, days 10 gives limit -50 and a task raising
     * it by 50 ten days later unless payments restore it first. No eligibility checks run here.
     */
    public void lowLimit(int cid, final BigDecimal sum, int days) throws BGException {
        synchronized (limitMutex){
            Calendar now = new GregorianCalendar();
            // точка возврата лимита
            Calendar limitDate = (Calendar)now.clone();
            limitDate.add(Calendar.DAY_OF_MONTH, days);
            try {
                BigDecimal newLimit = null;
                try(ContractManager contractManager = new ContractManager(con)) {
                    //изменение лимита с поправкой на понижение
                    newLimit = contractManager.getContractById(cid).getBalanceLimit().subtract(sum);
                }
                // updateContractLimit is called with user -1 and also writes the log entry; the
                // task below carries the same user id.
                updateContractLimit(-1, newLimit, cid, "", days);
                // создание задачи на возврат лимита
                LimitChangeTask task = new LimitChangeTask();
                task.setContractId(cid);
                task.setUserId(-1);
                task.setDate(limitDate.getTime());
                task.setDeltaSum(sum.negate());

                int taskId = addMoveTask(task);

                // ведение статистики пользоватлея
                String query = "INSERT INTO contract_limit_manage (cid, clp_id, summ, date1, date2, status)" +
                        " VALUES (?,?,?,?,?,?)";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setInt(1, cid);
                ps.setInt(2, taskId);
                ps.setBigDecimal(3, sum);
                ps.setTimestamp(4, TimeUtils.convertCalendarToTimestamp(now));
                ps.setTimestamp(5, TimeUtils.convertCalendarToTimestamp(limitDate));
                ps.setInt(6, VPAY_NOT_PAYOFFED);
                ps.executeUpdate();
                ps.close();
                // Commits only on a non-autocommit connection, so the limit change, task and
                // request are stored together; this also commits any uncommitted work the caller
                // did earlier on the same connection.
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
            catch (SQLException e) {
                throw new BGException(e);
            }
        }
    }

    /**
     * Holds one contract_limit_manage row: date1 and date2 are the start and planned end, summ the
     * lowered amount kept as a float, status a VPAY_* code. It is a non-static inner class, so
     * each instance is tied to an enclosing LimitManager.
     */
    public class UserLimitMove {
        private int id;
        private float summ;
        private Calendar date1;
        private Calendar date2;
        private int status;

        public Calendar getDate1() {
            return date1;
        }

        public void setDate1(Calendar date1) {
            this.date1 = date1;
        }

        public Calendar getDate2() {
            return date2;
        }

        public void setDate2(Calendar date2) {
            this.date2 = date2;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public float getSumm() {
            return summ;
        }

        public void setSumm(float summ) {
            this.summ = summ;
        }
    }
    /**
     * Lists requests overlapping one calendar month; mm is 1-based, so mm 3 gives Calendar month
     * 2, date1 its first day, and date2 is found by adding a month and stepping back one day,
     * giving the last day of that month.
     */
    public List<UserLimitMove> getUserLimitMove(int contractId, int yy, int mm) {
        Calendar date1 = new GregorianCalendar(yy, mm -1, 1);
        Calendar date2 = (Calendar) date1.clone();
        date2.add(Calendar.MONTH, 1);
        date2.add(Calendar.DAY_OF_MONTH, -1);
        return getUserLimitMove(contractId, date1, date2);

    }

    /**
     * Returns requests whose span overlaps the range: date2 after date1 and date1 before date2,
     * with NULL ends treated as open and a null bound dropping its condition. Comparisons are
     * strict, so a request ending exactly on date1 is left out. SQL errors are printed and the
     * rows read so far are returned.
     */
    public List<UserLimitMove> getUserLimitMove(int contractId, Calendar date1, Calendar date2) {
        List<UserLimitMove> result = new ArrayList<>();
        final String query = "SELECT * FROM contract_limit_manage WHERE cid=?"
                + (date1 != null ? " AND (date2 IS NULL OR date2>?)" : "")
                + (date2!= null ? " AND (date1 IS NULL OR date1<?)" : "");

        try (PreparedStatement ps = con.prepareStatement(query)) {
            // index tracks the next placeholder, since the number of date conditions depends on
            // which bounds were given.
            int index = 1; ps.setInt(index++, contractId);
            if (date1 != null) {
                ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(date1));
            }
            if (date2 != null) {
                ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(date2));
            }

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                UserLimitMove m = new UserLimitMove();
                // date1 is read with its time of day, while date2 is read as a date only.
                m.date1 = TimeUtils.convertTimestampToCalendar(rs.getTimestamp("date1"));
                m.date2 = TimeUtils.convertDateToCalendar(rs.getDate("date2"));
                m.summ = rs.getFloat("summ");
                m.status = rs.getInt("status");
                m.id = rs.getInt("id");
                result.add(m);
            }
            rs.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the contract's mode code: 1 (MODE_DISABLED) when it has no row, and the last row's
     * value when several exist.
     */
    public int getLimitMode(int contractId) throws BGException {
        int mode = 1;
        String query = "SELECT mode FROM contract_limit_manage_mode WHERE cid=?";
        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            try(ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    mode = rs.getInt(1);
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        return mode;
    }

    /**
     * Puts the current mode into the "mode" attribute and returns one page of the mode-change log
     * ordered by time, each row turned into text: only MODE_ENABLED shows as unlocked, every other
     * mode as locked, and unknown users show as "?????". A separate COUNT query supplies the
     * page's total.
     */
    public List<ContractSubPanelManage> getContractManage(SearchResult<ContractSubPanelManage> searchResult, int contractId) throws BGException {
        Page page = searchResult.getPage();
        List<ContractSubPanelManage> list = new ArrayList<>();

        searchResult.setAttribute("mode", String.valueOf(getLimitMode(contractId)));

        String query = "SELECT dt, uid, mode FROM log_contract_limit_manage_mode WHERE cid=? ORDER BY dt " + page.sqlLimit();
        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            try(ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    User u=UserMap.getUser(rs.getInt(2));
                    ContractSubPanelManage manage = new ContractSubPanelManage();
                    manage.setContractId(contractId);
                    manage.setDate( rs.getTimestamp(1) );
                    manage.setUser( u != null ? u.getTitle() : "?????" );
                    manage.setValue( rs.getInt(3) == MODE_ENABLED ? "разблокировано" : "заблокировано" );
                    list.add(manage);
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        query = "SELECT COUNT(*) FROM log_contract_limit_manage_mode where cid=? ";
        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            int records = 0;
            try(ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    records = rs.getInt(1);
                }
            }
            page.setRecordCount(records);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        return list;
    }

    /**
     * Stores a mode for the contract, resetting the expiry counter to 0, and appends a log row
     * with the acting user; getContractLimitParameters calls it with user 0 when the expiry
     * threshold is reached.
     */
    public void setLimitManageMode(int userId, int contractId, int mode) throws BGException {
        String query = "UPDATE contract_limit_manage_mode SET mode=?, cnt=? WHERE cid=?";
        try {
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, mode);
            ps.setInt(2, 0);
            ps.setInt(3, contractId);
            int row = ps.executeUpdate();
            ps.close();
            // No updated row means the contract has no mode row yet, so one is inserted; this
            // INSERT does not set cnt.
            if (row <= 0) {
                query = "INSERT INTO contract_limit_manage_mode SET cid=?, mode=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, contractId);
                ps.setInt(2, mode);
                ps.executeUpdate();
                ps.close();
            }
            // добавление в лог
            query = "INSERT INTO log_contract_limit_manage_mode VALUES ( now(), ?, ?, ? )";
            ps = con.prepareStatement(query);
            ps.setInt(1, userId);
            ps.setInt(2, mode);
            ps.setInt(3, contractId);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }

    }

}
