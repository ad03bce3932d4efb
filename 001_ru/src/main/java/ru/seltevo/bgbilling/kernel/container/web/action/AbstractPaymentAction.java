/*
 * Base class for payment-system web actions. The pay and autopayment operations first check that
 * this module is attached to the contract, then tag the log4j context with component, module and
 * contract ids. payCheckSum validates a requested amount. Its limits come from module settings,
 * falling back to static constants that it finds by reflection on a class the subclass passes in.
 * autopaymentImpl switches off or closes the current autopayment, lets a week, month or auto hook
 * fill in the new state, then saves it and calls the registerOrder and autopaymentRedirect hooks.
 * It relies on req, con, moduleId, contractId and moduleSetup, which ActionHandler sets on the
 * action before invoking it.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import seltevo.billing.server.contract.bean.ContractModuleManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.time.LocalDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractUtils;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.ContractAutopaymentManager;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.PeriodWithTime;

/**
 * Базовый класс для платежей.
 *
 */
public abstract class AbstractPaymentAction
    extends AbstractAction
{
    /**
     * Not static; getLogger creates it on first use.
     */
    private Logger logger;

    /**
     * Адрес плательщика.
     */
    protected String customerAddress = null;

    public AbstractPaymentAction(String moduleName)
    {
        super(moduleName);
    }

    @Override
    @WebOperation(title = "Основная страница")
    public void execute()
        throws BGException
    {
        // The page parameter is set on every call; getBody=true also forwards the request to the
        // shared payment include.
        setResultParam("jspPage", "include/payment.jsp");

        if (req.getBoolean("getBody",false)==true)
        {
            requestDispatcher(moduleName,"../include/payment");
        }
    }

    /**
     * Status check only re-renders the main page.
     */
    @WebOperation(title = "Проверка статусов")
    public void check()
            throws Exception
    { execute();}

    @WebOperation(title = "Платеж")
    public void pay()
        throws Exception
    {
        // Uses the action's own connection; the refusal is a BGMessageException, so ActionHandler
        // shows its text to the user unchanged.
        if (!new ContractModuleManager(con).getContractModuleSet(contractId).contains(moduleId)) {
            throw new BGMessageException("Оплата не доступна, модуль не подключен на договор.");
        }

        // ActionHandler clears the whole log4j map after the operation, so these keys live only
        // for this request.
        ThreadContext.put("componentName", moduleName);
        ThreadContext.put("moduleId", String.valueOf(moduleId));
        ThreadContext.put("contractId", String.valueOf(contractId));

        // This local connection shadows the field con and is closed when the block ends, so the
        // address writes do not go through the action's context connection.
        try (Connection con = setup.getDBConnectionFromPool()) {
            customerAddress = req.get("customerAddress");

            ContractUtils.saveCustomerAddress(con, moduleId, contractId, customerAddress);
            // The same address is saved twice: once under this module id and once under module id
            // 0.
            ContractUtils.saveCustomerAddress(con, 0, contractId, customerAddress);
        }
    }

    /**
     * The prefix is upper-cased to find the static int constants, so for prefix "x" it reads
     * X_SUM_MIN and X_SUM_MAX. A missing field throws NoSuchFieldException, and a field that is
     * not an Integer throws ClassCastException. The settings keys use the prefix as given,
     * "x.sum.min" and "x.sum.max".
     */
    protected BigDecimal payCheckSum(String prefix, Class<?> constantsClass)
            throws Exception
    {
        String prefixUpperCase = prefix.toUpperCase();

        int defSumMin = (Integer) constantsClass.getDeclaredField(prefixUpperCase + "_SUM_MIN").get(null);
        int defSumMax = (Integer) constantsClass.getDeclaredField(prefixUpperCase + "_SUM_MAX").get(null);

        // Rounded half-even to kopecks, so 10.005 becomes 10.00 and 10.015 becomes 10.02. A
        // missing sum becomes 0 and is rejected below.
        BigDecimal sum = req.getBigDecimal("sum", BigDecimal.ZERO).setScale(2, RoundingMode.HALF_EVEN);
        BigDecimal sumMin = moduleSetup.getBigDecimal(prefix + ".sum.min", new BigDecimal(defSumMin));
        BigDecimal sumMax = moduleSetup.getBigDecimal(prefix + ".sum.max", new BigDecimal(defSumMax));
        // The bounds are inclusive. With min 10 and max 15000, 9.99 fails, 10.00 passes and
        // 15000.01 fails. Zero or a negative amount fails even if the configured minimum is lower.
        if (sum.compareTo(BigDecimal.ZERO)<=0 || sum.compareTo(sumMin)<0 || sum.compareTo(sumMax)>0) {
            // execute sets the page first, so the form is shown again together with the error
            // message.
            execute();
            throw new BGMessageException("Некорректно введена сумма!");
        }
        return sum;
    }

    //Метод для реализации
    @WebOperation(title = "Автоплатеж")
    public void autopayment()
            throws Exception
    {
        if (!new ContractModuleManager(con).getContractModuleSet(contractId).contains(moduleId)) {
            throw new BGMessageException("Операция не доступна, модуль не подключен на договор.");
        }
        ThreadContext.put("componentName", moduleName);
        ThreadContext.put("moduleId", String.valueOf(moduleId));
        ThreadContext.put("contractId", String.valueOf(contractId));
    }

    protected void autopaymentImpl(String prefix, AbstractAutopaymentManager autopaymentManager, Class<?> constantClass) throws Exception
    {
        // Nothing happens, not even a redirect, unless both the module setting (default false) and
        // the contract-level autopayment flag are on.
        boolean autopaymentEnable = moduleSetup.getBoolean(prefix + ".autopayment.enable", false);

        if (autopaymentEnable && ContractAutopaymentManager.isContractAutopaymentEnabled(con, moduleId, contractId)) {

            int mode = req.getInt("mode", 0);
            // Mode codes outside 0..3 are silently ignored.
            if (mode < 0 || mode > 3) { return; }

            Autopayment autopayment = autopaymentManager.getCurrentAutopayment(contractId);

            if (autopayment != null)
            {
                // A current autopayment that is not OFF is switched off first, even when the same
                // mode is requested again.
                if (autopayment.getMode()!=AutopaymentMode.OFF)
                { autopaymentManager.autopaymentOff(autopayment); }

                // On a mode change the old record's period is closed at the current time and
                // saved, and a fresh record is built. If the mode is unchanged, the record and its
                // modeData are reused.
                if(mode != autopayment.getMode().getCode())
                {
                    autopayment.getPeriod().setLocalDateTimeTo(LocalDateTime.now());
                    autopaymentManager.updateAutopayment(autopayment);
                    autopayment = null;
                }
            }

            if (autopayment == null)
            {
                autopayment = new Autopayment();
                autopayment.setContractId(contractId);
            }

            // modeData is stored as newline-separated preferences; a new record starts with an
            // empty map.
            Preferences modeDataMap = (autopayment.getModeData()!=null)
                    ? (new Preferences(autopayment.getModeData(),"\n"))
                    : (new Preferences()) ;

            if (mode == AutopaymentMode.OFF.getCode())
            {
                // OFF resets the sum to zero, opens a period from now with no end and drops the
                // access token.
                autopayment.setMode(AutopaymentMode.OFF);
                autopayment.setSum(BigDecimal.ZERO);
                autopayment.setPeriod( new PeriodWithTime(LocalDateTime.now(), null) );
                autopayment.setAccessToken(null);
            }
            else
            {
                String prefixUpperCase = prefix.toUpperCase();
                if (mode == AutopaymentMode.WEEK.getCode())
                { autopaymentWeek(prefixUpperCase, modeDataMap, autopayment, constantClass); }
                else if (mode == AutopaymentMode.MONTH.getCode())
                { autopaymentMonth(prefixUpperCase, modeDataMap, autopayment, constantClass); }
                else if (mode == AutopaymentMode.AUTO.getCode())
                { autopaymentAuto(prefixUpperCase, modeDataMap, autopayment, constantClass); }

                // Unlike pay, this saves the address only under this module id, on the action's
                // connection. The value it returns is passed to the order.
                String customerAddress = ContractUtils.saveCustomerAddress(con, moduleId, contractId, req.get("customerAddress"));

                registerOrder(autopayment.getSum(), customerAddress);
            }

            // The hooks may have changed the map, so it is serialized back before saving.
            autopayment.setModeData(modeDataMap.toString());
            autopaymentManager.updateAutopayment(autopayment);
            // The redirect flag is true for every mode except OFF.
            autopaymentRedirect(autopayment.getMode().getCode() != AutopaymentMode.OFF.getCode());
        }
    }

    /**
     * Режимы автоплатежа модуля платёжной системы: данные режима из запроса - в modeData и автоплатёж
     * (сумма, период); prefix - префикс констант модуля в верхнем регистре.
     */
    protected abstract void autopaymentWeek( String prefix, Preferences modeData, Autopayment autopayment, Class<?> constantClass )
        throws Exception;

    protected abstract void autopaymentMonth( String prefix, Preferences modeData, Autopayment autopayment, Class<?> constantClass )
        throws Exception;

    protected abstract void autopaymentAuto( String prefix, Preferences modeData, Autopayment autopayment, Class<?> constantClass )
        throws Exception;

    /**
     * Default no-op hook for subclasses.
     */
    protected void registerOrder(BigDecimal sum, String customerAddress) throws Exception
    {}

    protected void autopaymentRedirect(boolean redirect)
            throws Exception
    {}

    /**
     * A log4j getLogger() call with no arguments names the logger after its calling class, here
     * AbstractPaymentAction rather than the subclass.
     */
    protected Logger getLogger()
    {
        if( logger == null)
        {
            logger = LogManager.getLogger();
        }
        return logger;
    }
}
