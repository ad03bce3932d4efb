/*
 * Serves contract status operations as a web service: listing the known statuses from StatusCache,
 * reading a contract's status records and log through DAOs, changing statuses for one or many
 * contracts, and searching contracts against a balance snapshot. Every status change passes a
 * closed-period check before ContractStatusManager writes it. The single-contract and batch-of-one
 * paths also run ServerStatusUtil.checkStatusChange first. Operator changes are written under
 * userId, while customer changes are written under -1 and must first satisfy the web change rules
 * and the dates and flags computed by contractStatusChangeParametersGet. The static
 * balanceDumpTime links createBalanceDump and contractSearch, so a dump must be made before
 * searching and remade once it is a day old.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatusManager;

import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusLogDao;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatusLog;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.contract.status.server.ServerStatusUtil;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.contract.status.server.WebStatusChangeRules;
import ru.seltevo.bgbilling.kernel.contract.status.server.bean.ContractStatusMonitorDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetContractStatusChangeDatesEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService")
public class ContractStatusServiceImpl extends AbstractService implements ContractStatusService {

    @Override
    public List<Status> statusList() throws BGException, BGMessageException
    {
        // Served straight from StatusCache on each call, with no database access.
        return StatusCache.getInstance().getStatusList();
    }

    @Override
    public List<ContractStatus> contractStatusList(int contractId, Date date) throws BGException, BGMessageException
    {
        // Any exception from opening or querying the DAO is wrapped into a BGException, unlike the
        // other DAO readers here.
        try (ContractStatusDao contractStatusDao = new ContractStatusDao(getConnection()))
        {
            return contractStatusDao.list(contractId, date);
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    @Override
    public ContractStatus contractStatusOnDate(int contractId, Date date) throws BGException, BGMessageException
    {
        // Exceptions from the DAO propagate unchanged; the connection is released by
        // try-with-resources.
        try (ContractStatusDao contractStatusDao = new ContractStatusDao(getConnection()))
        {
            return contractStatusDao.getOnDate(contractId, date);
        }
    }

    @Override
    public ContractStatusChangeParameters contractStatusChangeParametersGet(int contractId) throws BGException, BGMessageException
    {
        Date curdate = new Date();

        // Rules are read from StatusCache on each call, so a cache refresh takes effect on the
        // next request.
        WebStatusChangeRules changeRules = StatusCache.getInstance().getWebStatusChangeRules();

        // Only statuses in this set can count as cancellable future changes in the loop below.
        Set<Integer> changeableStatusSet = changeRules.getChangeableStatusIds();

        // текущий статус
        int status = ContractRuntimeMap.getInstance().getContractRuntime(getConnectionSet(), contractId).getStatus();

        // получение доступного диапазона дат для перехода на новый статус
        GetContractStatusChangeDatesEvent dateListEvent = new GetContractStatusChangeDatesEvent( userId, contractId,
                status, curdate );
        // Listeners answer the event with a list of allowed change dates; a null list means no
        // listener fixed the dates, and the rules' minimum date is used instead.
        dateListEvent = EventProcessor.getInstance().request(dateListEvent);
        List<Date> changeDateList = dateListEvent.getDateList();

        // получение минимальной даты перехода для нового статуса
        Calendar changeFrom = TimeUtils.convertDateToCalendar(changeRules.getFromStatusChangeDate(status));

        // Сброс часов, минут, секунд, милисекунд в полученном списке
        if (changeDateList != null) {
            // A new list is built instead of editing in place, so the list held by the event is
            // left as it was.
            List<Date> _changeDateList = new ArrayList<Date>();
            for (Date date : changeDateList)
                _changeDateList.add(TimeUtils.clear_HOUR_MIN_MIL_SEC(date));
            changeDateList = _changeDateList;
        }

        ContractStatusChangeParameters result = new ContractStatusChangeParameters();

        result.setChangeableStatuses(changeableStatusSet);
        // A non-null but empty list sets neither the date list nor the single date. The customer
        // path then finds getDate() null and rejects every change that is not a cancellation.
        if (changeDateList != null) {
            if (!changeDateList.isEmpty())
                result.setDateList(changeDateList);
        } else
            result.setDate(changeFrom != null ? changeFrom.getTime() : null);

        boolean hasFutureChange = false;
        boolean hasManyFutureChanges = false;
        boolean canCancel = false;

        // Reads every status record of the contract (null date) to look for changes scheduled
        // after now.
        ContractStatusDao contractStatusDao = new ContractStatusDao(getConnection());
        for (ContractStatus contractStatus : contractStatusDao.list(contractId, null)) {
            // A record is in the future when its start date lies after curdate.
            if (TimeUtils.dateBefore(curdate, contractStatus.getDateFrom())) {
                // Example: the first future record with a changeable status sets hasFutureChange
                // and canCancel. A second future record then clears canCancel, sets
                // hasManyFutureChanges and stops the loop, so more than one scheduled change is
                // never cancellable.
                if (hasFutureChange) {
                    // запланировано более одной смены статуса
                    canCancel = false;
                    hasManyFutureChanges = true;
                    break;
                }
                hasFutureChange = true;

                if (changeableStatusSet.contains(contractStatus.getStatus())) {
                    // будущий статус входит в число изменяемых
                    canCancel = true;
                }
            }
        }
        contractStatusDao.close();
        result.setHasFutureChange(hasFutureChange);
        result.setHasManyFutureChanges(hasManyFutureChanges);
        result.setCanCancel(canCancel);
        return result;
    }

    @Override
    public MapHolder<String, String> contractStatusChange(final int contractId, final ContractStatus contractStatus,
            final boolean customer, boolean confirmChecked) throws BGException, BGMessageException
    {
        // Status 0 is accepted; only negative ids are rejected.
        if (contractStatus == null || contractStatus.getStatus() < 0) {
            throw new BGIllegalArgumentException("contractStatus");
        }
        // The id inside the bean must be positive and equal to the contractId argument, so one
        // contract cannot be changed through another's request.
        if (contractStatus.getContractId() <= 0 || contractStatus.getContractId() != contractId) {
            throw new BGIllegalArgumentException("contractId");
        }

        if (contractStatus.getDateFrom() == null) {
            throw new BGMessageException("Не задана дата.",
                    "contractStatusChange.dateFrom");
        }

        // dateTo may equal dateFrom, giving a one-day period; an open end (null) skips this check.
        if (contractStatus.getDateTo() != null && !TimeUtils.dateBeforeOrEq(contractStatus.getDateFrom(), contractStatus.getDateTo())) {
            throw new BGMessageException("Указан неверный период",
                    "contractStatusChange.wrongPeriod");
        }

        Map<String, String> result = new HashMap<>();
        // When the check fails, the map it filled is returned as the answer and nothing is
        // written.
        if (!ServerStatusUtil.checkStatusChange(contractId, userId, contractStatus, confirmChecked, result)) {
            return new MapHolder<String, String>(result);
        }

        // The operator path skips the web change rules and the future-change checks that the
        // customer path applies.
        if (!customer) {
            Calendar closedDate = null;

            // Проверить блокировку дат при смене статуса
            if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionContractStatusChange",
                    0, userId)) != null) {

                // Throws if the new period touches a date at or before the closed-period boundary
                // for this action and user.
                ClosedDateChecker.checkDatesForUpdate(closedDate, null, null,
                        contractStatus.getDateFrom(), contractStatus.getDateTo());
            }

            ContractStatusManager statusManager = new ContractStatusManager(getConnection());
            // Clearing the id makes changeStatus treat the record as new. The id reported below is
            // read from contractStatus after the write.
            contractStatus.setId(0);
            statusManager.changeStatus(new seltevo.billing.server.contract.bean.ContractStatus(contractStatus), userId);
            statusManager.recycle();

            result.put("statusId", String.valueOf(contractStatus.getId()));
            return new MapHolder<String, String>(result);
        } else {
            // The customer path runs its own checks and ignores confirmChecked.
            return contractStatusChangeByCustomer(contractStatus);
        }
    }

    /**
     * Validates a customer's own request against the web change rules and the parameters from
     * contractStatusChangeParametersGet, then writes it under user id -1.
     */
    private MapHolder<String, String> contractStatusChangeByCustomer(final ContractStatus contractStatus)
            throws BGException, BGMessageException
    {
        // перемещение диапазона не используется
        if (contractStatus.getDateTo() != null) {
            throw new BGMessageException("Данный переход запрещён.",
                    "contractStatusChange.forbidden");
        }

        WebStatusChangeRules changeRules = StatusCache.getInstance().getWebStatusChangeRules();

        // текущий статус
        ContractManager contractManager = new ContractManager(getConnection());
        // The current status is read from the contract bean here, while
        // contractStatusChangeParametersGet reads it from ContractRuntimeMap.
        Contract contract = contractManager.getContractById(contractStatus.getContractId());
        contractManager.close();
        int currentStatus = contract.getStatus();

        Date curdate = new Date();
        // Recomputes the allowed dates and future-change flags for this contract, including a
        // fresh date event, so they match the current state.
        ContractStatusChangeParameters changeParams = contractStatusChangeParametersGet(contractStatus.getContractId());
        // проверка на отмену статуса
        if (TimeUtils.dateEqual(contractStatus.getDateFrom(), curdate) && currentStatus == contractStatus.getStatus()) {
            contractStatus.setDateTo(null);
            // Cancelling is allowed only when exactly one future change exists and its status is
            // in the changeable set.
            if (!changeParams.isCanCancel()) {
                if (changeParams.isHasFutureChange()) {
                    throw new BGMessageException("Запланирована установка неперекрываемого статуса.",
                            "contractStatusChangeCancel.blockedByFutureChange");
                } else if (changeParams.isHasManyFutureChanges()) {
                    throw new BGMessageException("Запланирована установка неперекрываемого статуса.",
                            "contractStatusChangeCancel.blockedByFutureChange");
                } else {
                    // нет ничего для отмены
                    throw new BGMessageException("Текущий статус совпадает со сменяемым.",
                            "contractStatusChangeCancel.notFound");
                }
            }
        } else {
            // A new transition must be allowed from the current status to the requested one by the
            // web rules.
            if (!changeRules.isStatusChangeAllow(currentStatus, contractStatus.getStatus())) {
                throw new BGMessageException("Данный переход запрещён.",
                        "contractStatusChange.forbidden");
            }

            // смена статуса уже запланирована
            if (changeParams.isHasFutureChange()) {
                // Only one scheduled change is allowed, so a second one is refused until the first
                // is cancelled.
                throw new BGMessageException("Смена статуса уже присутствует.",
                        "contractStatusChange.hasFutureChange");
            }

            if (changeParams.getDateList() != null && changeParams.getDateList().size() > 0) {
                // проверка допустимого набора дат перехода
                if (!changeParams.getDateList().contains(contractStatus.getDateFrom())) {
                    throw new BGMessageException("Переход с данной даты запрещён.",
                            "contractStatusChange.dateFrom.forbidden");
                }
            } else {
                // проверка допустимой даты перехода
                if (changeParams.getDate() == null) {
                    throw new BGMessageException("Переход с данной даты запрещён.",
                            "contractStatusChange.dateFrom.forbidden");
                }
                // dateFrom may be the minimum date itself or any later day.
                if (!TimeUtils.dateBeforeOrEq(changeParams.getDate(), contractStatus.getDateFrom())) {
                    throw new BGMessageException("Переход с данной даты запрещён.",
                            "contractStatusChange.dateFrom.forbidden");
                }
            }
        }

        Calendar closedDate = null;

        // Проверить блокировку дат при смене статуса
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionContractStatus",
                0, -1)) != null) {

            ClosedDateChecker.checkDatesForUpdate(closedDate, null, null,
                    contractStatus.getDateFrom(), contractStatus.getDateTo());
        }

        ContractStatusManager statusManager = new ContractStatusManager(getConnection());
        contractStatus.setId(0);
        // -1 stands for the user id in the change record, marking it as made by the customer.
        statusManager.changeStatus(new seltevo.billing.server.contract.bean.ContractStatus(contractStatus), -1);
        statusManager.recycle();

        Map<String, String> result = new HashMap<>();
        result.put("statusId", String.valueOf(contractStatus.getId()));
        return new MapHolder<String, String>(result);
    }

    /**
     * Время предыдущего создания среза балансов.
     */
    protected static Calendar balanceDumpTime = null;

    @Override
    public void createBalanceDump() throws BGException, BGMessageException
    {
        ContractStatusMonitorDao dao = new ContractStatusMonitorDao(getConnection());
        // Replaces the timestamp with the one returned for the new dump, which restarts the
        // one-day freshness window checked by contractSearch.
        balanceDumpTime = dao.createBalanceDump();
        dao.close();
    }

    @Override
    public SearchResult<MonitorStatusResult> contractSearch(int mode, int statusPeriod,
            String   statusPeriodUnit, Set<Integer>   label,
            Set<Integer>   notLabel, String   status, String   saldoFrom, String   saldoTo, String   sort,
            int   subContract, Page   page, int   saldoAccountMonths,
            BigDecimal   saldoAcconuntsMore, Set<Integer>   serviceAccountMaxServices, float   serviceMaxVal,
            int   balanceLimit, int   balancePrevLimit) throws BGException, BGMessageException
    {
        // Searching needs a balance dump from this server process; until createBalanceDump runs,
        // every search is refused.
        if (balanceDumpTime == null)
            throw new BGMessageException("Необходимо сделать срез балансов!");

        // A dump is stale once TimeUtils.daysDelta reports one or more days between it and now.
        if (TimeUtils.daysDelta(balanceDumpTime, new GregorianCalendar()) >= 1)
            throw new BGMessageException("Срез балансов устарел, сделайте его повторно");

        // Defaults to mode 1 when the setup has no such key.
        int saldoShowMode = getSetup().getInt("contract.status.monitor.saldo.show.mode", 1);
        try (ContractStatusMonitorDao dao = new ContractStatusMonitorDao(getConnection()))
        {
            // The service set is passed as a string built by Utils.toString; all other filters
            // pass through unchanged.
            return dao.contractSearch(saldoShowMode, saldoAccountMonths, serviceMaxVal,
                    Utils.toString(serviceAccountMaxServices), status, mode, subContract,
                    balanceLimit, balancePrevLimit, statusPeriod, statusPeriodUnit, label, notLabel,
                    saldoFrom, saldoTo, saldoAcconuntsMore, sort, page);
        }
    }

    @Override
    public List<Status> getStatusList(boolean onlyManual) throws BGException, BGMessageException {
        List<Status> statusList = null;

        // onlyManual selects the cache's manual-status list, otherwise the full list as in
        // statusList().
        if (onlyManual) {
            statusList = StatusCache.getInstance().getManualStatusList();
        } else {
            statusList = StatusCache.getInstance().getStatusList();
        }

        return statusList;
    }

    @Override
    public MapHolder<String, String> changeContractStatus(int[] contractIds, int statusId, Date dateFrom, Date dateTo, String comment,
            boolean confirmChecked) throws BGException, BGMessageException
    {
        // Rejects an empty batch, a negative status or a missing start date before any check or
        // write.
        if (contractIds == null || contractIds.length <= 0 || statusId < 0 || dateFrom == null) {
            throw new BGIllegalArgumentException();
        }

        if (dateTo != null && !TimeUtils.dateBeforeOrEq(dateFrom, dateTo)) {
            throw new BGMessageException("Указан неверный период");
        }

        Map<String, String> result = new HashMap<String, String>();
        // The pre-check with its confirmation result runs only for a single contract; larger
        // batches go straight to the closed-period check and the writes.
        if (contractIds.length == 1) {
            if (!ServerStatusUtil.checkStatusChange(contractIds[0], userId, statusId, dateFrom, dateTo, comment, confirmChecked, result))
                return new MapHolder<String, String>(result);
        }

        Calendar closedDate = null;

        // Проверить блокировку дат при смене статуса
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionContractStatusChange",
                0, userId)) != null) {

            // One closed-period check covers the whole batch, since all contracts share the same
            // dates.
            ClosedDateChecker.checkDatesForUpdate(closedDate, null, null, dateFrom, dateTo);
        }

        ContractStatusManager statusManager = new ContractStatusManager(getConnection());
        for (int i = 0; i < contractIds.length; i++) {

            // Each contract gets a fresh bean with the same comment, period and status; a clone is
            // handed to changeStatus.
            seltevo.billing.server.contract.bean.ContractStatus status = new seltevo.billing.server.contract.bean.ContractStatus();
            status.setComment(comment);
            status.setContractId(contractIds[i]);
            status.setDateFrom(dateFrom);
            status.setDateTo(dateTo);
            status.setStatus(statusId);

            statusManager.changeStatus(status.clone(), userId);
        }

        // "ok" is set only after every contract was processed; an exception part-way leaves the
        // earlier changes written.
        result.put("status", "ok");
        return new MapHolder<String, String>(result);
    }

    @Override
    public SearchResult<ContractStatusLog> contractStatusLogSearch(int contractId,  Page page) throws BGException, BGMessageException
    {
        try (ContractStatusLogDao contractStatusLogDao = new ContractStatusLogDao(getConnection()))
        {
            // Starts with a null list and the requested page; the DAO call below fills in the
            // rows.
            SearchResult<ContractStatusLog> searchResult = new SearchResult<>(null, page);

            contractStatusLogDao.searchContractStatusLog(searchResult, contractId);

            return searchResult;
        }
    }

    @Override
    public SearchResult<ContractStatus> contractStatusSearch(int contractId, Page page) throws BGException, BGMessageException
    {
        try (ContractStatusDao contractStatusDao = new ContractStatusDao(getConnection()))
        {
            // Same pattern as the log search: the DAO fills the page of status records into this
            // result.
            SearchResult<ContractStatus> searchResult = new SearchResult<>(null, page);

            contractStatusDao.searchContractStatus(searchResult, contractId);

            return searchResult;
        }
    }
}
