/*
 * Manages a contract's tariff option subscriptions on one shared JDBC connection: activation,
 * deactivation, reactivation and deletion. Activation finds the option among those the service
 * reports as available and checks that the chosen mode belongs to it. It then works out the
 * subscription's start and end, builds an optional charge and checks dependencies and
 * incompatibilities through the tie utilities. Listeners can veto or alter the result through a
 * before-activate event, and the balance limit is checked before the charge and subscription are
 * written. Deactivation and deletion compute a close time, check the removal against the same
 * ties, update or delete the record, and deletion may also remove the linked charge. Every change
 * publishes its events through publishAfterCommit, and the DAO helpers and tie utilities are built
 * lazily and cached per instance.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.text.MessageFormat;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.ContractTariffOptionChangedEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionActivatedEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionBeforeActivateEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionDeactivatedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Tied;
import ru.seltevo.common.util.Ranger;
import ru.seltevo.common.worker.Recyclable;

/**
 * All helpers are built on the connection passed to the constructor. Each getter creates its
 * helper at most once per instance, and recycle releases only the ones that were created.
 */
public class ContractTariffOptionActivateManager implements Recyclable
{

    private static final Logger logger = LogManager.getLogger();
    /**
     * None of the shown methods commits or closes this connection, so the transaction belongs to
     * the caller. This is why every event here goes through publishAfterCommit rather than being
     * fired straight away.
     */
    private final java.sql.Connection con;

    /**
     * This field and the two DAO fields below stay null until their getter is first called, and
     * recycle skips any that are still null.
     */
    private ContractManager contractManager;
    private TariffOptionDao tariffOptionDao;
    private ContractTariffOptionDao contractTariffOptionDao;

    public ContractTariffOptionActivateManager(java.sql.Connection con)
    {
        this.con = con;
    }

    /**
     * Lazy getter: the first call builds the DAO on the shared connection and later calls return
     * the same object. The two getters below follow the same pattern.
     */
    private TariffOptionDao getTariffOptionDao()
    {
        if(tariffOptionDao==null)
            tariffOptionDao = new TariffOptionDao(con);
        return tariffOptionDao;
    }

    private ContractManager getContractManager()
    {
        if(contractManager==null)
            contractManager = new ContractManager(con);
        return contractManager;
    }

    private ContractTariffOptionDao getContractTariffOptionDao()
    {
        if(contractTariffOptionDao==null)
            contractTariffOptionDao = new ContractTariffOptionDao(con);
        return contractTariffOptionDao;
    }

    /**
     * Активация услуги
     *
     * @throws BGException
     */
    public void activateOption(TariffOptionService tariffOptionService, int userId, ContractTariffOptionData contractTariffOptionActivate) throws BGException, BGMessageException
    {

        // Delegates and discards the returned charge id, so callers of this method cannot tell
        // whether a charge was made.
        activateOptionWhithSum(tariffOptionService, userId, contractTariffOptionActivate);
    }

    /**
     * Активация услуги
     *
     * @return ид сатнвшейся транзакции
     * @throws BGException
     */
    public int activateOptionWhithSum(TariffOptionService tariffOptionService, int userId, ContractTariffOptionData contractTariffOptionActivate) throws BGException, BGMessageException
    {
        // Passes the data object through unchanged. The sum and period are read from that object,
        // not from parameters, so all three activation entry points behave the same and differ
        // only in what they return.
        return activateOptionWhithSumAndPeriod(tariffOptionService, userId, contractTariffOptionActivate);
    }

    /**
     * Активация услуги
     *
     * @return ид сатнвшейся транзакции
     * @throws BGException
     */
    public int activateOptionWhithSumAndPeriod(TariffOptionService tariffOptionService, int userId, ContractTariffOptionData contractTariffOptionActivate) throws BGException, BGMessageException
    {
        // A non-positive contract, option or mode id is rejected before any database read.
        if(contractTariffOptionActivate.getContractId()<=0 || contractTariffOptionActivate.getOptionId()<=0 || contractTariffOptionActivate.getModeId()<=0)
            throw new BGIllegalArgumentException();

        // Rounded by TimeUtils.rountToSeconds. This single instant is used to list current
        // options, to check the mode's validity window, as the charge date and as the default
        // start.
        Date date = new Date(TimeUtils.rountToSeconds(System.currentTimeMillis()));
        ContractTariffOptionDao contractTariffOptionDao = getContractTariffOptionDao();
        // Created on each call rather than cached in a field like the other DAOs.
        TariffOptionActivateModeDao tariffOptionActivateModeDao = new TariffOptionActivateModeDao(con);

        TariffOption option = null;

        Setup setup = Setup.getSetup();

        final int contractId = contractTariffOptionActivate.getContractId();
        final int optionId = contractTariffOptionActivate.getOptionId();
        final int modeId = contractTariffOptionActivate.getModeId();
        final boolean web = contractTariffOptionActivate.isWeb();
        final BigDecimal sum = contractTariffOptionActivate.getChargeSum();
        final Period period = contractTariffOptionActivate.getPeriod();

        // The contract's subscriptions at the rounded instant. They are handed to the availability
        // query so it can take existing subscriptions into account.
        List<ContractTariffOption> currentOptionList = contractTariffOptionDao.list(contractId, date);
        // The older flag is the default value for the newer key. For example, if the new key is
        // absent and the old one is true, the result is true. In that case the list is replaced by
        // an empty one, so the availability query sees no existing subscriptions.
        if(setup.getBoolean("tariffOption.dontCheckOnActivateAlreadyActivated", setup.getBoolean("allow.parallel.option.activate", false)))
        {
            currentOptionList = new ArrayList<>();
        }

        List<TariffOption> availableOptions = tariffOptionService.tariffOptionListAvailable(contractId, date, currentOptionList, true, web);
        // Linear search by id, where the first match wins. If the requested option is not in the
        // available list, option stays null and the message below is thrown.
        for(TariffOption availableOption: availableOptions)
        {
            if(availableOption.getId() == optionId)
            {
                option = availableOption;
                break;
            }
        }

        if(option == null)
            throw new BGMessageException("Активация данной опции невозможна.");

        // Modes are looked up by id alone, so the check that follows guards against a mode that
        // belongs to a different option.
        TariffOptionActivateMode mode = tariffOptionActivateModeDao.get(modeId);

        // A missing mode, or a mode belonging to another option, skips this whole block and
        // reaches the "mode not found" exception at the end of the method.
        if(mode != null && mode.getOptionId() == optionId)
        {
            // The mode's own validity window is checked against the rounded current instant, not
            // against a requested start date.
            if(!TimeUtils.dateInRange(date, mode.getDateFrom(), mode.getDateTo()))
                throw new BGMessageException("Активация данного режима запрещена!");

            ContractManager contractManager = getContractManager();
            Contract contract = contractManager.getContractById(contractId);

            if(contract==null)
                throw new BGMessageException("Договор с кодом "+contractId+" не найден!");

            // activatedTime uses an unrounded new Date, while timeFrom starts as the rounded
            // instant. The period logic below may replace timeFrom and set timeTo.
            ContractTariffOption contractOption = new ContractTariffOption();
            contractOption.setActivatedTime(new Date());
            contractOption.setActivatedMode(modeId);
            contractOption.setUserId(userId);
            contractOption.setContractId(contractId);
            contractOption.setTimeFrom(date);
            contractOption.setOptionId(option.getId());
            contractOption.setOptionComment(contractTariffOptionActivate.getComment());

            Charge charge = null;
            // A charge is created when an explicit nonzero sum is given or when the mode's charge
            // amount is nonzero. Its sum is filled in only after the period is known. For example,
            // with sum 0 and a mode amount of 100, a charge is created but gets sum 0, because an
            // explicit sum takes precedence at the assignment below.
            if((sum!=null && sum.compareTo(BigDecimal.ZERO) != 0) || mode.getChargeSumma().compareTo(BigDecimal.ZERO) != 0)
            {
                charge = new Charge();
                charge.setContractId(contractId);
                charge.setComment("Активация тарифной опции "+option.getTitle());
                charge.setTypeId(mode.getChargeTypeId());
                charge.setDate(date);
                charge.setUserId(userId);
            }

            // An explicit period from the caller wins over both of the mode's period rules. Its
            // end is optional.
            if(period!=null && period.getDateFrom()!=null)
            {
                // A start equal to the end is allowed. Only a start strictly after the end is
                // rejected.
                if(period.getDateTo()!=null && period.getDateFrom().after(period.getDateTo()))
                    throw new BGMessageException("Не верный период!");

                if(!TimeUtils.dateInRange(period.getDateFrom(), mode.getDateFrom(), mode.getDateTo()))
                    throw new BGMessageException("ТО не доступна для активации на выбранную дату!");

                contractOption.setTimeFrom(period.getDateFrom());
                // Adds 86,399,000 ms, one second short of a day, so the end date becomes
                // inclusive. For example, a dateTo at 00:00:00 gives a timeTo of 23:59:59 on that
                // same day. A null dateTo leaves the subscription open-ended.
                contractOption.setTimeTo(period.getDateTo()!=null ? (new Date(period.getDateTo().getTime() + 86399000)):null);
            }
            else
            {
                // Text rule of the form "start-end", whose halves are split on underscores. For
                // example, "now+_1_day_dayStart-on_1_month" moves the start one day ahead and then
                // to 00:00:00, and ends it one month after that shifted start.
                String activatePeriod = mode.getActivatePeriod();
                if(activatePeriod != null)
                {
                    String[] startEnd = activatePeriod.split("-");
                    String[] start = startEnd[0].split("_");
                    String[] end = startEnd[1].split("_");

                    // The same time variable carries on into the end computation. The end is
                    // therefore measured from the shifted start when the start rule applied, and
                    // from the original start otherwise.
                    LocalDateTime time = TimeUtils.convertDateToLocalDateTime(contractOption.getTimeFrom());

                    // Only the "now+" form moves the start: start[1] is the count, start[2] the
                    // unit and start[3] the alignment. Any other first token keeps timeFrom as it
                    // is.
                    if("now+".equals(start[0]))
                    {
                        int val = Utils.parseInt(start[1]);
                        // The units recognised are min, hour, day, week and year. Any other token,
                        // including a missing match, falls to the default and counts as months.
                        switch (start[2])
                        {
                            case "min":
                                time = time.plusMinutes(val);
                                break;
                            case "hour":
                                time = time.plusHours(val);
                                break;
                            case "day":
                                time = time.plusDays(val);
                                break;
                            case "week":
                                time = time.plusWeeks(val);
                                break;
                            case "year":
                                time = time.plusYears(val);
                                break;
                            default:
                                time = time.plusMonths(val);
                        }
                        // Alignment snaps back to the beginning of the unit. "no" and any
                        // unrecognised token leave the time unchanged, because this switch has no
                        // default branch.
                        switch (start[3])
                        {
                            case "no":
                                break;
                            case "minStart":
                                time = time.withSecond(0);
                                break;
                            case "hourStart":
                                time = time.withMinute(0).withSecond(0);
                                break;
                            case "dayStart":
                                time = time.withHour(0).withMinute(0).withSecond(0);
                                break;
                            case "weekStart":
                                // with(DayOfWeek.MONDAY) stays inside the ISO week, so a Wednesday
                                // moves back to that week's Monday.
                                time = time.with(DayOfWeek.MONDAY).withHour(0).withMinute(0).withSecond(0);
                                break;
                            case "monthStart":
                                time = time.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);
                                break;
                            case "yearStart":
                                time = time.withDayOfYear(1).withHour(0).withMinute(0).withSecond(0);
                                break;
                        }

                        contractOption.setTimeFrom(TimeUtils.convertLocalDateTimeToDate(time));
                    }

                    // With the "on" form, end[1] and end[2] give a duration that is added to the
                    // start.
                    if("on".equals(end[0]))
                    {
                        int val = Utils.parseInt(end[1]);
                        switch (end[2])
                        {
                            case "min":
                                time = time.plusMinutes(val);
                                break;
                            case "hour":
                                time = time.plusHours(val);
                                break;
                            case "day":
                                time = time.plusDays(val);
                                break;
                            case "week":
                                time = time.plusWeeks(val);
                                break;
                            case "year":
                                time = time.plusYears(val);
                                break;
                            default:
                                time = time.plusMonths(val);
                        }
                        contractOption.setTimeTo(TimeUtils.convertLocalDateTimeToDate(time));
                    }
                    else
                    {
                        // In the other form, end[1] equal to "unlim" makes the subscription
                        // open-ended. Otherwise the count, unit and alignment sit one position
                        // further right, at end[2], end[3] and end[4].
                        if("unlim".equals(end[1]))
                        {
                            contractOption.setTimeTo(null);
                        }
                        else
                        {
                            int val = Utils.parseInt(end[2]);
                            switch (end[3])
                            {
                                case "min":
                                    time = time.plusMinutes(val);
                                    break;
                                case "hour":
                                    time = time.plusHours(val);
                                    break;
                                case "day":
                                    time = time.plusDays(val);
                                    break;
                                case "week":
                                    time = time.plusWeeks(val);
                                    break;
                                case "year":
                                    time = time.plusYears(val);
                                    break;
                                default:
                                    time = time.plusMonths(val);
                            }
                            // End alignment pushes forward to the last second of the unit. As with
                            // the start switch, "no" and unknown tokens change nothing.
                            switch (end[4])
                            {
                                case "no":
                                    break;
                                case "minEnd":
                                    time = time.withSecond(59);
                                    break;
                                case "hourEnd":
                                    time = time.withMinute(59).withSecond(59);
                                    break;
                                case "dayEnd":
                                    time = time.withHour(23).withMinute(59).withSecond(59);
                                    break;
                                case "weekEnd":
                                    // with(DayOfWeek.SUNDAY) stays in the same Monday-based week,
                                    // so a Wednesday moves forward to that week's Sunday.
                                    time = time.with(DayOfWeek.SUNDAY).withHour(23).withMinute(59).withSecond(59);
                                    break;
                                case "monthEnd":
                                    // The last day comes from the month's length with the
                                    // leap-year flag, so February gives 29 in a leap year and 28
                                    // otherwise.
                                    time = time.withDayOfMonth(time.getMonth().length(time.toLocalDate().isLeapYear())).withHour(23).withMinute(59).withSecond(59);
                                    break;
                                case "yearEnd":
                                    // Goes to the first instant of the next year and steps back
                                    // one second, which lands on 23:59:59 of the last day of the
                                    // current year.
                                    time = time.plusYears(1).withDayOfYear(1).withHour(0).withMinute(0).withSecond(0).minusSeconds(1);
                                    break;
                            }
                            contractOption.setTimeTo(TimeUtils.convertLocalDateTimeToDate(time));
                        }
                    }
                }
                else
                {
                    // Fallback when the mode has no text rule. The static helper splits the period
                    // mode into three codes: the unit, a begin rule and an end rule.
                    int[] modeValue = TariffOptionActivateMode.mode(mode.getPeriodMode());
                    int modeField = modeValue[0];
                    int modeBegin = modeValue[1];
                    int modeEnd = modeValue[2];

                    // периодизация: код единицы периода -> поле Calendar
                    int calendarField;
                    // Any unit code outside 1 to 6 falls back to months.
                    switch (modeField)
                    {
                        case 6:
                            calendarField = Calendar.YEAR;
                            break;
                        case 5:
                            calendarField = Calendar.MONTH;
                            break;
                        case 4:
                            calendarField = Calendar.WEEK_OF_YEAR;
                            break;
                        case 3:
                            calendarField = Calendar.DAY_OF_MONTH;
                            break;
                        case 2:
                            calendarField = Calendar.HOUR_OF_DAY;
                            break;
                        case 1:
                            calendarField = Calendar.MINUTE;
                            break;
                        default:
                            calendarField = Calendar.MONTH;
                    }

                    // Calendar arithmetic runs on the current start, which at this point is still
                    // the rounded activation instant.
                    Calendar calendar = TimeUtils.convertDateToCalendar(contractOption.getTimeFrom());

                    // Begin rules other than 2, 3 or 4 leave the start at the activation instant.
                    if(modeBegin == 2 || modeBegin == 3)  // начало текущего (2) или следующего (3) периода
                    {
                        // Truncated to the unit with TimeUtils.floor. With rule 3 the truncated
                        // value is then moved one unit forward.
                        TimeUtils.floor(calendar, calendarField);
                        if(modeBegin == 3)
                            calendar.add(calendarField, 1);
                    }
                    else if(modeBegin == 4)  // начало следующего часа
                    {
                        TimeUtils.clear_MIN_MIL_SEC(calendar);
                        calendar.add(Calendar.HOUR_OF_DAY, 1);
                    }

                    contractOption.setTimeFrom(TimeUtils.convertCalendarToDate(calendar));

                    // A period count of 0 means the subscription has no end.
                    if(mode.getPeriodCol() == 0)
                    {
                        contractOption.setTimeTo(null);
                    }
                    else
                    {
                        // End rule 2 truncates again before adding the count. The start is already
                        // truncated for begin rules 2 and 3, so this only changes the result for
                        // other begin rules.
                        if(modeEnd == 2)
                            TimeUtils.floor(calendar, calendarField);

                        // The end is the start, possibly truncated, plus periodCol units. For
                        // example, a start on the hour with unit hour and count 3 ends three hours
                        // later.
                        calendar.add(calendarField, mode.getPeriodCol());

                        contractOption.setTimeTo(TimeUtils.convertCalendarToDate(calendar));
                    }
                }
            }

            // The sum is assigned only after the period logic has run, and an explicit sum from
            // the caller overrides the mode's amount.
            if(charge!=null)
                charge.setSum(sum!=null ? sum : mode.getChargeSumma());


            try
            {
                // Checks the new subscription against all of the contract's subscriptions, using
                // the time ranges built in getTieUtils. If a dependency or incompatibility cannot
                // be resolved, processTieException throws, so nothing is written.
                getTieUtils().checkAdd(contractTariffOptionDao.list(contractId, null, false, false), contractOption, Calendar.MILLISECOND);
            }
            catch(Tied.TieUnresolvedException ex)
            {
                processTieException(ex, contractId);
            }

            // A synchronous request to listeners, which receive the contract, option, mode, charge
            // and new subscription.
            TariffOptionBeforeActivateEvent beforeActivate = EventProcessor.getInstance().request(new TariffOptionBeforeActivateEvent(contractId, userId, contract, option, mode, charge, contractOption, true));

            // A listener can veto the activation, and its message becomes the error shown.
            if(!beforeActivate.isActivate())
            {
                throw new BGMessageException(beforeActivate.getMessage());
            }

            // Listeners may replace the charge, including with null, or replace the subscription.
            // The rest of the method uses the returned objects, and the tie check above is not
            // repeated for them.
            charge = beforeActivate.getCharge();
            contractOption = beforeActivate.getContractTariffOption();

            if(charge != null)
            {
                try(BalanceUtils balanceUtils = new BalanceUtils(con); ChargeDao chargeDao = new ChargeDao(con))
                {
                    // The balance is taken at the subscription's start, which can differ from the
                    // current time.
                    BigDecimal balance = balanceUtils.getBalance(contractOption.getTimeFrom(), contractId);
                    // Rejects the charge if the balance left after it would fall below the
                    // contract's limit. For example, a balance of 100, a charge of 150 and a limit
                    // of -100 leaves -50 and passes, while a limit of 0 rejects it.
                    if(balance.subtract(charge.getSum()).compareTo(contract.getBalanceLimit()) < 0)
                    {
                        balanceUtils.close();
                        throw new BGMessageException("Недостаточно средств для активации опции!");
                    }
                    chargeDao.update(charge);

                    // Links the subscription to the charge written just above and records the
                    // amount charged.
                    contractOption.setChargeId(charge.getId());
                    contractOption.setSum(charge.getSum());
                    // Recomputes the stored balance starting from the activation instant.
                    balanceUtils.updateBalance(date, contractId);

                    EventProcessor.getInstance().publishAfterCommit(new ChargeEvent(userId, charge));
                    EventProcessor.getInstance().publishAfterCommit(new ContractBalanceChangedEvent(contract.getId(), 4, charge.getSum()));
                }
            }
            // Saved after the charge so that the record carries the charge id and sum.
            contractTariffOptionDao.update(contractOption);

            final EventProcessor ep = EventProcessor.getInstance();
            // false marks a fresh activation. reactivateOption publishes the same event with true.
            ep.publishAfterCommit(new TariffOptionActivatedEvent(userId, contractOption, mode, option, false));
            // 1 - активация
            ep.publishAfterCommit(new ContractTariffOptionChangedEvent(contract.getId(), userId, 1, contractOption));


            // The caller gets the charge id, or 0 when no charge was made.
            return charge != null ? charge.getId() : 0;
        }

        // Reached only when the mode is missing or belongs to another option.
        throw new BGMessageException("Не найден режим с кодом " + modeId + ".");
    }

    /**
     * Turns an unresolved tie into one message with one line per option whose required options are
     * missing and one line per option with incompatible options. The method always ends in a
     * throw, even when both maps are empty.
     */
    protected void processTieException(
        Tied.TieUnresolvedException ex, int contractId) throws BGMessageException
    {
        final StringBuilder sb = new StringBuilder();
        if(ex.getDependsUnresolved().size() > 0)
        {
            for(Map.Entry<? extends Tied, Set<Object>> e: ex.getDependsUnresolved().entrySet())
            {
                // The choice pattern uses the set size: exactly 1 selects the singular word form,
                // and more than 1 selects the plural form with a colon. The related option titles
                // are joined with newlines.
                sb.append(MessageFormat.format("Для подписки на опцию {0} необходима подписка на {2,choice,1#опцию|1<опции:} {1} (договор "+contractId+").",
                    ((IdTitle)e.getKey()).getGuiTitle(), Utils.toString(e.getValue(), "\n"), e.getValue().size())
                ).append("\n");
            }
        }
        if(ex.getIncompatibleUnresolved().size() > 0)
        {
            for(Map.Entry<? extends Tied, Set<Object>> e: ex.getIncompatibleUnresolved().entrySet())
            {
                sb.append(MessageFormat.format("Опция {0} несовместима с {2,choice,1#опцией|1<опциями:} {1} (договор "+contractId+") .",
                    ((IdTitle)e.getKey()).getGuiTitle(), Utils.toString(e.getValue(), "\n"), e.getValue().size())
                ).append("\n");
            }
        }

        // Removes the trailing newline left after the last line.
        if(sb.length() > 0)
            sb.setLength(sb.length() - 1);
        throw new BGMessageException(sb.toString());
    }

    /**
     * Дективация услуги
     *
     * @throws BGException
     */
    public void deactivateOption(int userId, int cid, int contractOptionId) throws BGException
    {
        // Strict variant: unlike tryDeactivateOption, every failed precondition throws instead of
        // returning false.
        if(cid <= 0 || contractOptionId <= 0)
            throw new BGIllegalArgumentException();

        ContractTariffOptionDao ctom = getContractTariffOptionDao();

        final Date now = new Date();

        ContractTariffOption contractOption = ctom.get(contractOptionId);
        // Also rejects a subscription that exists but belongs to another contract.
        if(contractOption == null || contractOption.getContractId() != cid)
            throw new BGMessageException("Не найдена активированная опция с кодом " + contractOptionId + ".");

        // Only open-ended subscriptions can be deactivated here. One that already has an end date
        // is refused.
        if(contractOption.getTimeTo() != null)
            throw new BGMessageException("Деактивация данной опции запрещена!");

        // Always applies the mode's deactivation rule and tells the DAO to check for a closed
        // subscription.
        deactivateOptionImpl(userId, cid, contractOptionId, contractOption, ctom, now, true, false);
    }

    /**
     * Попытка дективарции опции.
     * @param userId ид. пользователя
     * @param cid ид. договора
     * @param contractOptionId ид. подлиски на опцию
     * @param checkDeactivated проверять закрытую опцию и не закрывать её
     * @param deactivateNow закрыть опцию текущим моментом, без учёта режима деактивации
     * @return result true - успешное выполнение, false - не выполнялось, т.к. опция не найдена или уже закрыта
     * @throws BGException
     */
    public boolean tryDeactivateOption(int userId, int cid, int contractOptionId, boolean checkDeactivated, boolean deactivateNow) throws BGException
    {
        if(cid <= 0 || contractOptionId <= 0)
            throw new BGIllegalArgumentException();

        ContractTariffOptionDao ctom = getContractTariffOptionDao();

        final Date now = new Date();

        ContractTariffOption contractOption = ctom.get(contractOptionId);
        // Returns false for a missing subscription or one belonging to another contract, instead
        // of throwing.
        if(contractOption == null || contractOption.getContractId() != cid)
            return false;

        // A subscription that already has an end is refused when checkDeactivated is set.
        // Otherwise it is handled only while that end is still in the future, and it is then
        // closed again at a newly computed time.
        if(contractOption.getTimeTo() != null)
        {
            if(checkDeactivated)
                return false;
            if(!now.before(contractOption.getTimeTo()))
                return false;
        }

        deactivateOptionImpl(userId, cid, contractOptionId, contractOption, ctom, now, checkDeactivated, deactivateNow);
        return true;
    }

    private void deactivateOptionImpl(int userId, int cid, int contractOptionId, ContractTariffOption contractOption, ContractTariffOptionDao ctom, Date now,
                                              boolean checkDeactivated, boolean deactivateNow) throws BGException
    {
        // Shared by both deactivation entry points, which have already checked that the
        // subscription exists and belongs to cid.
        TariffOptionDao tom = getTariffOptionDao();
        TariffOptionActivateModeDao amm = new TariffOptionActivateModeDao(con);

        TariffOption option = tom.get(contractOption.getOptionId());
        if(option == null)
            throw new BGMessageException("Не найдена опция с кодом "+contractOption.getOptionId()+".");
        TariffOptionActivateMode mode = amm.get(contractOption.getActivatedMode());
        if(mode == null || mode.getOptionId()!=contractOption.getOptionId())
            throw new BGMessageException("Не найден режим с кодом "+contractOption.getActivatedMode()+".");

        Calendar calendar = new GregorianCalendar();
        try
        {
            // Milliseconds are cleared, so the close time and the deactivation time are whole
            // seconds.
            calendar.setTime(now);
            calendar.set(Calendar.MILLISECOND, 0);
            now = calendar.getTime();

            // A subscription that has not started yet is cut off at now, which is before its own
            // start. This is checked as a removal, not as a close.
            if(contractOption.getTimeFrom().compareTo(now) > 0)
            {
                contractOption.setTimeTo(now);
                getTieUtils().checkRemove(ctom.list(cid, null, false, false), contractOption, Calendar.MILLISECOND);
            }
            else
            {
                Date close = now;
                // When deactivateNow is set, the mode's rule is skipped and the subscription
                // closes at the truncated current time.
                if(!deactivateNow)
                {
                    calendar.setTime(close);
                    calendar.set(Calendar.MILLISECOND, 0);

                    switch(mode.getDeactivationMode())
                    {
                        // сразу
                        case 0:
                            break;
                        // с начала следующего дня
                        case 1:
                            TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            break;
                        // с начала следующей недели
                        case 2:
                            TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
                            // The first day of the week comes from the calendar's default locale.
                            // The date is moved back to that day and then one week ahead.
                            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                            calendar.add(Calendar.WEEK_OF_YEAR, 1);
                            break;
                        // с начала следующего месяца
                        case 3:
                            TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            calendar.add(Calendar.MONTH, 1);
                            break;
                        // с начала следующего часа
                        case 4:
                            TimeUtils.clear_MIN_MIL_SEC(calendar);
                            calendar.add(Calendar.HOUR_OF_DAY, 1);
                            break;
                        // с начала следующего года
                        case 5:
                            TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            calendar.set(Calendar.MONTH, 0);
                            calendar.add(Calendar.YEAR, 1);
                            break;
                        default:
                            // A deactivation mode outside 0 to 5 is rejected as an illegal
                            // argument.
                            throw new BGIllegalArgumentException();
                    }
                    close = TimeUtils.convertCalendarToDate(calendar);
                }
                contractOption.setTimeTo(close);
                // Checks that closing at this time leaves every other subscription's dependencies
                // satisfied.
                getTieUtils().checkClose(ctom.list(cid, null, false, false), contractOption, close, Calendar.MILLISECOND);
            }
        }
        catch(Tied.TieUnresolvedException ex)
        {
            processTieException(ex, cid);
        }

        // Records when the deactivation was requested, which can differ from the end date when the
        // mode pushes the close later.
        contractOption.setDeactivatedTime(now);

        // The flag is passed to the DAO's update, whose handling of it is not part of this class.
        ctom.update(contractOption, checkDeactivated);

        final EventProcessor ep = EventProcessor.getInstance();
        ep.publishAfterCommit(new TariffOptionDeactivatedEvent(userId, contractOption, mode, option));
        // 2 - деактивация
        ep.publishAfterCommit(new ContractTariffOptionChangedEvent(contractOption.getContractId(), userId, 2, contractOption));
    }


    /**
     * Реактивация услуги
     *
     * @throws BGException
     */
    public void reactivateOption(int userId, int cid, int contractOptionId) throws BGException
    {
        if(cid <= 0 || contractOptionId <= 0)
            throw new BGIllegalArgumentException();

        TariffOptionDao tom = getTariffOptionDao();
        ContractTariffOptionDao ctom = getContractTariffOptionDao();
        TariffOptionActivateModeDao amm = new TariffOptionActivateModeDao(con);

        final ContractTariffOption contractOption = ctom.get(contractOptionId);
        if(contractOption == null || contractOption.getContractId() != cid)
            throw new BGMessageException("Не найдена активированная опция с кодом " + contractOptionId + ".");

        TariffOption option = tom.get(contractOption.getOptionId());
        if(option == null)
            throw new BGMessageException("Не найдена опция с кодом "+contractOption.getOptionId()+".");

        TariffOptionActivateMode mode = amm.get(contractOption.getActivatedMode());
        if(mode == null || mode.getOptionId()!=contractOption.getOptionId())
            throw new BGMessageException("Не найден режим с кодом "+contractOption.getActivatedMode()+".");

        // Four conditions must all hold: the mode allows reactivation (code 1), the subscription
        // has an end, it was deactivated, and that end is still in the future.
        if(mode.getReactivationMode() != 1 || contractOption.getTimeTo() == null || contractOption.getDeactivatedTime() == null || !contractOption.getTimeTo().after(new Date()))
            throw new BGMessageException("Реактивация данной опции не возможна!");

        // Clearing both fields makes the subscription open-ended again. Unlike activation, no tie
        // check is run here.
        contractOption.setDeactivatedTime(null);
        contractOption.setTimeTo(null);
        ctom.update(contractOption);

        final EventProcessor ep = EventProcessor.getInstance();
        ep.publishAfterCommit(new TariffOptionActivatedEvent(userId, contractOption, mode, option, true));
        // 3 - реактивация
        ep.publishAfterCommit(new ContractTariffOptionChangedEvent(contractOption.getContractId(), userId, 3, contractOption));
    }


    /// TieUtils ///
    private Tied.Utils<ContractTariffOption, TariffOption> tiedUtils = null;

    /**
     * Built once per instance and cached. The option map is read from the database on the first
     * call, so options changed later are not seen by this instance. The resolver maps a
     * subscription to its option by option id, and the ranger gives each subscription the range
     * from timeFrom to timeTo minus one second.
     */
    public Tied.Utils<ContractTariffOption, TariffOption> getTieUtils() throws BGException
    {
        if(tiedUtils != null)
            return tiedUtils;

        final Map<Integer, TariffOption> map = Id.newMap(getTariffOptionDao().list(null));

        tiedUtils = new Tied.Utils<ContractTariffOption, TariffOption>(new Tied.TieResolver<ContractTariffOption, TariffOption>()
        {
            @Override
            public TariffOption resolve(ContractTariffOption t)
            {
                // Returns null when the option id is not in the cached map.
                return map.get(resolveId(t));
            }

            @Override
            public int resolveId(ContractTariffOption t)
            {
                return t.getOptionId();
            }

            @Override
            public TariffOption resolve(Integer id)
            {
                return map.get(id);
            }
        }, new Ranger<ContractTariffOption, Date>()
        {
            @Override
            public Date getMaxValue(ContractTariffOption r)
            {
                // An open-ended subscription has no upper bound.
                if(r.getTimeTo() == null)
                    return null;
                Calendar cal = TimeUtils.convertDateToCalendar(r.getTimeTo());
                // Taking one second off makes the end exclusive. For example, an end at 00:00:00
                // becomes 23:59:59 of the previous day, so a subscription that ends exactly when
                // another starts does not overlap it.
                cal.add(Calendar.SECOND, -1);
                return cal.getTime();
            }

            @Override
            public Date getMinValue(ContractTariffOption r)
            {
                // The range starts at timeFrom with no adjustment.
                return r.getTimeFrom();
            }
        });
        return tiedUtils;
    }

    /**
     * Удаление опции.
     */
    @SuppressWarnings("unchecked")
    public void deleteOption(int userId, int contractId, int contractOptionId, boolean customer) throws BGException, BGMessageException
    {
        // Strict variant of tryDeleteOption: a missing subscription, or one belonging to another
        // contract, throws.
        if(contractId <= 0 || contractOptionId <= 0)
            throw new BGIllegalArgumentException();

        ContractTariffOptionDao contractTariffOptionDao = getContractTariffOptionDao();

        final Date now = new Date();

        final ContractTariffOption contractOption = contractTariffOptionDao.get(contractOptionId);
        if(contractOption == null || contractOption.getContractId() != contractId)
            throw new BGMessageException("Не найдена активированная опция с кодом " + contractOptionId + ".");

        deleteOptionImpl(userId, contractId, contractOptionId, contractOption, contractTariffOptionDao, now, customer);
    }

    /**
     * Удаление опции
     * @return true - опция удалена/false - опция не найдена либо уже закрыта и началась.
     */
    @SuppressWarnings("unchecked")
    public boolean tryDeleteOption(int userId, int contractId, int contractOptionId, boolean customer) throws BGException, BGMessageException
    {
        if(contractId <= 0 || contractOptionId <= 0)
            throw new BGIllegalArgumentException();

        ContractTariffOptionDao ctom = getContractTariffOptionDao();

        final Date now = new Date();


        final ContractTariffOption contractOption = ctom.get(contractOptionId);
        if(contractOption == null || contractOption.getContractId() != contractId)
            return false;


        // Returns false when the subscription has an end and has already started. An open-ended
        // subscription, or one whose start is still ahead, goes on to the delete rules.
        if(contractOption.getTimeTo() != null && !now.before(contractOption.getTimeFrom()))
            return false;

        deleteOptionImpl(userId, contractId, contractOptionId, contractOption, ctom, now, customer);
        return true;
    }

    private void deleteOptionImpl(int userId, int contractId, int contractOptionId, ContractTariffOption contractOption, ContractTariffOptionDao contractTariffOptionDao, Date now, boolean customer)
        throws BGException, BGMessageException
    {
        TariffOptionDao tariffOptionDao = getTariffOptionDao();
        TariffOptionActivateModeDao tariffOptionActivateModeDao = new TariffOptionActivateModeDao(con);

        TariffOption option = tariffOptionDao.get(contractOption.getOptionId());
        if(option == null)
            throw new BGMessageException("Не найдена опция с кодом " + contractOption.getOptionId() + ".");
        TariffOptionActivateMode mode = tariffOptionActivateModeDao.get(contractOption.getActivatedMode());
        if(mode == null || mode.getOptionId() != contractOption.getOptionId())
            throw new BGMessageException("Не найден режим с кодом " + contractOption.getActivatedMode() + ".");

        // A customer may cancel only when the delete mode is 2 and the subscription has not
        // started yet. An operator may delete when the mode is 1 or 2.
        if(customer)
        {
            if(mode.getDeleteMode() != 2)
                throw new BGMessageException("Отмена опции невозможна.");
            if(!now.before(contractOption.getTimeFrom()))
                throw new BGMessageException("Отмена опции невозможна.");
        }
        else
        {
            if(!(mode.getDeleteMode() == 1 || mode.getDeleteMode() == 2))
                throw new BGMessageException("Удаление опции запрещено.");
        }


        Calendar calendar = new GregorianCalendar();
        try
        {
            calendar.setTime(now);
            calendar.set(Calendar.MILLISECOND, 0);

            now = calendar.getTime();
            Date close = now;

            // The end is set to now only for the removal check below. The record itself is deleted
            // afterwards.
            contractOption.setTimeTo(close);

            getTieUtils().checkRemove(contractTariffOptionDao.list(contractId, null, false, false), contractOption, Calendar.MILLISECOND);
        }
        catch(Tied.TieUnresolvedException ex)
        {
            processTieException(ex, contractId);
        }

        // Set on the in-memory object that travels with the events, since the row is removed just
        // after.
        contractOption.setDeactivatedTime(now);

        contractTariffOptionDao.delete(contractOption.getId());

        final EventProcessor eventProcessor = EventProcessor.getInstance();
        // The events are queued before any charge handling, so they are published after commit
        // even if the charge is kept.
        eventProcessor.publishAfterCommit(new TariffOptionDeactivatedEvent(userId, contractOption, mode, option));
        // 4 - удаление
        eventProcessor.publishAfterCommit(new ContractTariffOptionChangedEvent(
            contractOption.getContractId(), userId, 4, contractOption));

        // A subscription with no linked charge has nothing more to undo.
        if(contractOption.getChargeId() <= 0)
            return;

        // расход удаляется всегда (2) или только если опция ещё не началась (1)
        if((mode.getDeleteChargeMode() != 2)
            && (mode.getDeleteChargeMode() != 1 || !now.before(contractOption.getTimeFrom())))
            return;

        try(ChargeDao chargeDao = new ChargeDao(con); BalanceUtils bu = new BalanceUtils(con))
        {
            // The charge may already be gone, in which case nothing more is done.
            Charge charge = chargeDao.get(contractOption.getChargeId());
            if(charge != null)
            {
                try
                {
                    // The bonus DAO is looked up by name through reflection. If the class or
                    // method is absent, or the call fails, the exception is swallowed and the
                    // charge is still deleted.
                    Class<?> bonusDaoClass = Class.forName("ru.seltevo.bgbilling.plugins.bonus.server.dao.BonusDao");
                    if(bonusDaoClass != null)
                    {
                        Object bonusDao = bonusDaoClass.getConstructor(java.sql.Connection.class).newInstance(con);
                        Method method = bonusDaoClass.getMethod("deleteChargeAccordingToContractChargeId", int.class);

                        if(method != null)
                        {
                            method.invoke(bonusDao, contractOption.getChargeId());
                        }
                    }
                }
                catch(Exception ignored)
                {}
                // After the charge row is deleted, the subscription object is unlinked by setting
                // its charge id to -1 and its sum to zero.
                chargeDao.delete(charge.getId());
                contractOption.setChargeId(-1);
                contractOption.setSum(BigDecimal.ZERO);
                // The balance is recomputed from the charge's own date, so every balance after it
                // is adjusted.
                bu.updateBalance(charge.getDate(), contractId);

                // The negated amount reports the refund as a balance increase.
                eventProcessor.publishAfterCommit(new ContractBalanceChangedEvent(contractId, 4, charge.getSum().negate()));
            }
        }
    }

    @Override
    public void recycle()
    {
        try
        {
            if(tariffOptionDao!=null)
                tariffOptionDao.recycle();
            if(contractManager!=null)
                contractManager.recycle();
            if(contractTariffOptionDao!=null)
                contractTariffOptionDao.recycle();
        }
        catch(BGException e)
        {
            logger.error("Произошла ошибка при попытке закрытия ресурсов БД.", e);
        }
    }
}
