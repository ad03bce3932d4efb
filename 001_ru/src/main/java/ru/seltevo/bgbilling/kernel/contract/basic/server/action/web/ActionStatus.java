/*
 * Handles the web form for viewing and changing a contract's status. `status()` may first apply a
 * "Change" or "Cancel" command. Its finally block then rebuilds the form state. That state is the
 * reloaded contract status, the allowed start and end dates, and a `canchange` code that tells the
 * page which controls to offer. `log()` publishes the stored status history in reversed DAO order,
 * with titles. Both change paths check the closed period and then write through one
 * `ContractStatusManager`, which is created lazily on the shared connection `con`.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatusManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusUtils;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.contract.status.server.WebStatusChangeRules;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetContractStatusChangeDatesEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;

public class ActionStatus
    extends AbstractAction
{
    /**
     * Created on first use by `getContractStatusManager` and reused for later calls on this action
     * instance.
     */
    private ContractStatusManager statusManager = null;

    /**
     * Values sent to the page as "canchange": 1 means no start date is allowed, 2 means the
     * current status may not be changed, 3 means a change may be made, and 4 or 5 mean a future
     * status is scheduled and cancelling it is allowed or denied.
     */
    private static final int CANCHANGE_DISABLED = 1;
    private static final int CANCHANGE_DISABLED_BADSTATUS = 2;
    private static final int CANCHANGE_DO = 3;
    private static final int CANCHANGE_CANCEL_ALLOW = 4;
    private static final int CANCHANGE_CANCEL_DENY = 5;

    public ActionStatus()
    {
        super("contract");
    }

    @Override
    public void execute()
        throws BGException
    {
        setResultParam("jspPage", "contract/status.jsp");

        if (req.getBoolean("getBody", false))
        {
            requestDispatcher(moduleName, "../contract/status");
        }
    }

    public void status()
        throws BGException
    {
        Date curdate = new Date();

        try (ContractManager contractManager = new ContractManager(con))
        {
            Contract contract = contractManager.getContractById(contractId);
            int statusint = contract.getStatus();

            WebStatusChangeRules changeRules = StatusCache.getInstance().getWebStatusChangeRules();
            Set<Integer> changeableStatusSet = changeRules.getChangeableStatusIds();


            // Tri-state: null means no future-dated status was found, so the form stays in change
            // mode; TRUE or FALSE selects a cancel code.
            Boolean canCancel = null;

            try
            {
                String command = context.getRequest().getParameter("command");
                // Any other command value, or none, skips straight to rendering the form.
                if ("Change".equals(command))
                {
                    GetContractStatusChangeDatesEvent dateListEvent = new GetContractStatusChangeDatesEvent(userId, contractId, statusint, curdate);
                    // Either list from the event may be null; `checkDateList` treats null as "not
                    // given" and may replace it with a 30-day range taken from the rules.
                    dateListEvent = EventProcessor.getInstance().request(dateListEvent);
                    List<Date> changeDateFromList = dateListEvent.getDateList();
                    List<Date> changeDateToList = dateListEvent.getDateToList();

                    Calendar changeFrom = TimeUtils.convertDateToCalendar(changeRules.getFromStatusChangeDate(statusint));
                    // The end-date range starts one month after the earliest rule date; for
                    // example, a from date of 10 Jan gives end dates from 10 Feb through the
                    // following 30 days.
                    Calendar changeTo = changeFrom != null ? TimeUtils.plusPeriod(changeFrom, Calendar.MONTH, 1) : null;
                    changeDateFromList = checkDateList(changeDateFromList, changeFrom, "fromDates");
                    changeDateToList = checkDateList(changeDateToList, changeTo, "toDates");

                    // The same date lists that are later shown on the form are used here to
                    // validate the submitted dates.
                    actionContractStatusChangeDoAction(contract, changeRules, TimeUtils.convertCalendarToDate(changeFrom), changeDateFromList, changeDateToList);
                }
                else if ("Cancel".equals(command))
                {
                    actionContractStatusCancelAction(contract, curdate, changeRules, changeableStatusSet);
                }
            }
            catch(Exception ex)
            {
                setResultParam("error", ex.getLocalizedMessage());
            }
            finally
            {
                // Computed after any command has run, so it reflects a cancel or change just made.
                // FALSE is sticky: once a future status outside the changeable set is seen, later
                // entries cannot set it back to TRUE.
                try(ContractStatusDao contractStatusDao = new ContractStatusDao(con))
                {
                    for (ContractStatus status : contractStatusDao.getStatusList(contractId))
                    {
                        if (TimeUtils.dateBefore(curdate, status.getDateFrom()))
                        {
                            if (canCancel != Boolean.FALSE)
                            {
                                canCancel = changeableStatusSet.contains(status.getStatus());
                            }
                        }
                    }
                }
                catch(Exception ex)
                {
                    setResultParam("error", ex.getLocalizedMessage());
                }

                // The contract is reloaded so the displayed status and date ranges reflect a
                // change written above.
                contract = contractManager.getContractById(contractId);
                statusint = contract.getStatus();

                GetContractStatusChangeDatesEvent dateListEvent = new GetContractStatusChangeDatesEvent(userId, contractId, statusint, curdate);
                dateListEvent = EventProcessor.getInstance().request(dateListEvent);
                List<Date> changeDateFromList = dateListEvent.getDateList();
                List<Date> changeDateToList = dateListEvent.getDateToList();

                Calendar changeFrom = TimeUtils.convertDateToCalendar(changeRules.getFromStatusChangeDate(statusint));
                Calendar changeTo = changeFrom != null ? TimeUtils.plusPeriod(changeFrom, Calendar.MONTH, 1) : null;
                changeDateFromList = checkDateList(changeDateFromList, changeFrom, "fromDates");
                changeDateToList = checkDateList(changeDateToList, changeTo, "toDates");

                int canchange = CANCHANGE_DO;

                // A non-empty or null list leaves changing possible. Only an explicitly empty list
                // disables it, because null means no date restriction came from the event or the
                // rules.
                if (changeDateFromList != null && changeDateFromList.isEmpty())
                {
                    canchange = CANCHANGE_DISABLED;
                }
                // The checks apply in precedence order: no dates first, then a non-changeable
                // current status, then a pending future status.
                if (canchange == CANCHANGE_DO && !changeableStatusSet.contains(statusint))
                {
                    canchange = CANCHANGE_DISABLED_BADSTATUS;
                }

                // A scheduled future status switches the form into cancel mode in place of a new
                // change.
                if (canchange == CANCHANGE_DO && canCancel != null)
                {
                    canchange = canCancel ? CANCHANGE_CANCEL_ALLOW : CANCHANGE_CANCEL_DENY;
                }

                setResultParam("canchange", String.valueOf(canchange));
            }

            // `statusint` here is the value reloaded in the finally block, not the one read before
            // the command.
            setResultParam("statusstr", StatusCache.getInstance().getStatusTitle(statusint));
            setResultParam("statusint", String.valueOf(statusint));
            setResultParam("curdate", curdate);
        }



        requestDispatcher(moduleName, "status_form");
    }

    public void log()
        throws BGException
    {
        StatusCache statusCache = StatusCache.getInstance();

        try(ContractStatusDao contractStatusDao = new ContractStatusDao(con))
        {
            List<ContractStatus> list = contractStatusDao.getStatusList(contractId);
            Collections.reverse(list);
            setResultParam("statuses", list);

            Map<Integer,String> statusMap = new HashMap<>();
            // Keyed by status id, so repeated statuses in the history yield one title entry each.
            list.forEach(status -> statusMap.put(status.getStatus(), statusCache.getStatusTitle(status.getStatus())));
            setResultParam("statusMap", statusMap);
            requestDispatcher(moduleName, "status_log");
        }
    }

    public void actionContractStatusChangeDoAction(Contract contract, WebStatusChangeRules changeRules, Date fromDate, List<Date> dateList, List<Date> dateToList)
        throws SQLException, BGException
    {
        // A missing "status" parameter defaults to -1, which fails the check below and ends in
        // `BGIllegalArgumentException`.
        int newStatus = req.getInt("status", -1);
        Date date2 = null;
        String comment = "Изменено пользователем";

        Date date1 = req.getDate("dateFrom", null);
        date2 = req.getDate("dateTo", null);

        TimeUtils.checkPeriod(date1, date2);

        if (contractId > 0 && newStatus >= 0)
        {
            if (date1 == null)
            {
                throw new BGMessageException("Не задана дата начала статуса.");
            }

            int currentStatus = contract.getStatus();
            if (!changeRules.isStatusChangeAllow(currentStatus, newStatus))
            {
                throw new BGMessageException("Данный переход запрещён.");
            }

            // The start date must be one of the allowed dates when a list exists, and must not
            // precede the rules' earliest date. `contains` needs an exact Date match, and the list
            // entries have their time fields cleared.
            if (
                (dateList != null && !dateList.contains(date1)) ||
                (fromDate != null && !TimeUtils.dateBeforeOrEq(fromDate, date1))
            )
            {
                throw new BGMessageException("Переход с данной даты запрещён.");
            }
            // The end date is optional; only a given end date is checked against the allowed end
            // dates.
            if (dateToList != null && date2 != null && !dateToList.contains(date2))
            {
                throw new BGMessageException("Переход ДО данной даты запрещён.");
            }

            ContractStatus status = new ContractStatus();
            status.setContractId(contractId);
            status.setStatus(newStatus);
            status.setDateFrom(date1);
            status.setDateTo(date2);
            status.setComment(comment);

            Calendar closedDate = null;
            // The closed-period check runs only when `ClosedDateChecker` returns a date for this
            // action, module and user.
            if((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionContractStatus", moduleId, userId)) != null)
            {
                ClosedDateChecker.checkDatesForUpdate(closedDate, null, null, date1, date2);
            }

            getContractStatusManager().changeStatus(ContractStatusUtils.toContractStatusOld(status), -1);
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }

    public void actionContractStatusCancelAction(Contract contract, Date curdate, WebStatusChangeRules changeRules, Set<Integer> changeableStatusSet)
        throws SQLException, BGException
    {
        // Cancelling requires at least one status dated after `curdate`, and every such status
        // must be in the changeable set; one that is not aborts with an error.
        boolean canCancel = false;
        try(ContractStatusDao contractStatusDao = new ContractStatusDao(con))
        {
            for (ContractStatus status : contractStatusDao.getStatusList(contractId))
            {
                if (TimeUtils.dateBefore(curdate, status.getDateFrom()))
                {
                    if (!changeableStatusSet.contains(status.getStatus()))
                    {
                        throw new BGMessageException("Запланирована установка неперекрываемого статуса.");
                    }
                    canCancel = true;
                }
            }
        }
        if (!canCancel)
        {
            throw new BGMessageException("Нечего отменять.");
        }

        // The cancel writes the contract's current status again, starting at `curdate` with no end
        // date.
        int newStatus = contract.getStatus();
        Date date2 = null;
        String comment = "Изменено пользователем (отмена смены статуса)";

        ContractStatus status = new ContractStatus();
        status.setContractId(contractId);
        status.setStatus(newStatus);
        status.setDateFrom(curdate);
        status.setDateTo(date2);
        status.setComment(comment);

        Calendar closedDate = null;
        if((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionContractStatus", moduleId, userId)) != null)
        {
            ClosedDateChecker.checkDatesForUpdate(closedDate, null, null, curdate, date2);
        }

        getContractStatusManager().changeStatus(ContractStatusUtils.toContractStatusOld(status), -1);
    }

    /**
     * Replaces the list's contents in place, so the caller's list object now holds date-only
     * values; the list must be mutable.
     */
    private void clearDates(List<Date> dates)
    {
        if (dates != null)
        {
            List<Date> list = new ArrayList<>();
            dates.forEach(date -> list.add(TimeUtils.clear_HOUR_MIN_MIL_SEC(date)));
            dates.clear();
            dates.addAll(list);
        }
    }

    /**
     * There are three outcomes. A given list is time-cleared and published only if non-empty. A
     * null list with a rule date becomes 30 consecutive days from that date, e.g. 10 Jan gives 10
     * Jan..8 Feb. A null list without a date stays null. Returns the resulting list.
     */
    private List<Date> checkDateList(List<Date> dates, Calendar date, String key)
    {
        clearDates(dates);

        if (dates != null)
        {
            if (!dates.isEmpty())
            {
                setResultParam(key, dates);
            }
        }
        else if (date != null)
        {
            // Cloned so that stepping the days does not move the caller's Calendar, which is also
            // used to derive the end-date range.
            Calendar cal = (Calendar)date.clone();
            TimeUtils.clear_HOUR_MIN_MIL_SEC(cal);

            dates = new ArrayList<Date>();
            for (int i = 0; i < 30; i++)
            {
                dates.add(cal.getTime());
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }

            setResultParam(key, dates);
        }
        return dates;
    }

    /**
     * Lazily builds the manager on `con`, so it is only created when a change or cancel is
     * actually written.
     */
    private ContractStatusManager getContractStatusManager()
    {
        if(statusManager == null)
        {
            statusManager = new ContractStatusManager(con);
        }
        return statusManager;
    }
}
