/*
 * Serves the contract balance pages of the web interface. Operations read the current contract id,
 * the connection `con` and the request `req` from `AbstractAction`, collect data, publish it with
 * `setResultParam` and hand rendering to a named view through `requestDispatcher`. The payments,
 * charges, accounts and reserves operations derive their period the same way, from the
 * `periodMonth` parameter and the contract stored in the session. `distributeBalance` moves money
 * from this contract to its subcontracts: it writes a charge here and a matching payment on each
 * subcontract, recalculates balances and commits the connection. `addAccountData` is the shared
 * helper that appends one month's per-service totals to a row list.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractBalanceUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebAction;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionMessage;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalanceManager;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebAction(title="Баланс")
public class ActionBalance
    extends AbstractAction
{

    public ActionBalance()
    {
        super("contract");
    }

    /**
     * Sets the page title and body JSP. The body view is dispatched only when the request carries
     * `getBody=true`; otherwise only the two result parameters are set.
     */
    @Override
    @WebOperation(title = "Основная страница")
    public void execute()
        throws BGException
    {
        setResultParam( "pageTitle", getPageTitle( 3, moduleName ) );
        setResultParam( "jspPage", "contract/balance_body.jsp" );

        if( req.getBoolean( "getBody", false ) )
        {
            requestDispatcher( moduleName, "balance_body" );
        }
    }

    /**
     * Builds the summary view. It covers the balance at this moment, the contract's runtime state,
     * a status-name map, web balance data for the period from the first day of last month to
     * today, and service totals for this month and the previous one.
     */
    @WebOperation(title = "Сводная информация")
    public void balanceInfo()
        throws BGException
    {
        LocalDate currentLocalDate = LocalDate.now();

        List<Integer> cidList = Arrays.asList( contractId );

        ConvergenceBalanceManager convergenceBalanceManager = ConvergenceBalanceManager.getInstance();

        ContractRuntimeMap contractRuntimeMap = ContractRuntimeMap.getInstance();
        // The runtime entry is looked up through the shared `ContractRuntimeMap` instance using
        // the current connection.
        ContractRuntime contractRuntime = contractRuntimeMap.getContractRuntime( con, contractId );

        ConvergenceBalance balance = convergenceBalanceManager.getBalance( context.getConnectionSet(), contractId, System.currentTimeMillis() );

        Map<Integer, String> contractStatusMap = new HashMap<>();
        // Status names come from the setup key `contract.status.list`, falling back to the
        // built-in list. The string is split on `;` into pairs and each pair on `:` into a numeric
        // id and a label, so "2:Отключен" maps 2 to that label.
        Utils.stringToPairs( Setup.getSetup().get( "contract.status.list", "0:Активен;1:В отключении;2:Отключен;3:Закрыт;4:Приостановлен;5:В подключении" ), ";", ":" )
            .forEach( pair -> contractStatusMap.put( Utils.parseInt( pair[0] ), pair[1] ) );

        setResultParam( "balanceDatetime", new Date() );
        setResultParam( "balanceSum", balance.getBalance() );

        setResultParam( "contractRuntime", contractRuntime );
        setResultParam( "contractStatusMap", contractStatusMap );

        // Example: on 15 March this period runs from 1 February to 15 March.
        Period period = new Period( currentLocalDate.withDayOfMonth( 1 ).minusMonths( 1 ), currentLocalDate );

        ContractBalanceUtils.WebBalanceData webBalanceData = ContractBalanceUtils.getWebBalanceData( con, contractId, period, 3 );

        List<Object[]> accounts = new ArrayList<Object[]>();

        // The current month's rows are appended before the previous month's, so the list runs
        // newest month first.
        addAccountData( currentLocalDate, cidList, accounts );

        addAccountData( currentLocalDate.minusMonths( 1 ), cidList, accounts );

        setResultParam( "balanceAccounts", accounts );
        setResultParam( "webBalanceData", webBalanceData );

        // The flag is set only when `getSubContracts(contractId, 1)` returns at least one
        // contract; when there are none the parameter is absent rather than set to another value.
        if( webBalanceData.getContractManager().getSubContracts( contractId, 1 ).size() > 0 )
        {
            setResultParam( "has_independent_subs", "1" );
        }

        // Messages from the balance data's event are passed to the view only when there is at
        // least one.
        final List<String> bmsg = webBalanceData.getEvent().getMessages();
        if( bmsg.size() > 0 )
        {
            setResultParam( "messages", bmsg );
        }
        
        requestDispatcher( moduleName, "balance_data" );
    }

    /**
     * Lists payments over the chosen period, together with a type map limited to the payment types
     * that actually occur in that list.
     */
    @WebOperation(title = "Платежи")
    public void payments()
        throws BGException
    {
        // `periodMonth` defaults to 6. Zero or a negative value switches the period start to the
        // contract's start date.
        int pm = req.getInt( "periodMonth", 6 );

        try( PaymentDao paymentManager = new PaymentDao( con ) )
        {
            try( PaymentTypeDao paymentTypeManager = new PaymentTypeDao( con ) )
            {
                LocalDate currentLocalDate = LocalDate.now();
                // The contract comes from the session attribute `contract_current`, not from
                // `contractId`. Its start date is used only when `pm` is zero or negative.
                Contract contract = (Contract)context.getRequest().getSession().getAttribute( "contract_current" );

                Date cdf = contract.getDateFrom();
                // Example: `periodMonth=6` on 15 March gives a period from 15 September of the
                // previous year to 15 March.
                Period period = new Period( pm > 0 ? currentLocalDate.minusMonths( pm ) : TimeUtils.convertDateToLocalDate( cdf ), currentLocalDate );

                SearchResult<Payment> searchResult = new SearchResult<Payment>( period, null );

                paymentManager.searchPaymentList( searchResult, Arrays.asList( contractId ) );

                List<Payment> payments = searchResult.getList();
                // Distinct type ids in first-seen order, so the type lookup asks for each type
                // once even when many payments share it.
                List<Integer> pTypeIdList = new ArrayList<Integer>();

                for( Payment payment : payments )
                {
                    int typeId = payment.getTypeId();

                    if( !pTypeIdList.contains( typeId ) )
                    {
                        pTypeIdList.add( typeId );
                    }
                }

                setResultParam( "balancePeriod", period );
                setResultParam( "balancePayments", payments );
                setResultParam( "balancePaymentTypes", paymentTypeManager.getTypeMapByIds( pTypeIdList ) );
            }
        }

        requestDispatcher( moduleName, "balance_payments" );
    }

    /**
     * Same flow as payments, applied to charges and charge types. The period rule and the
     * distinct-type collection match the payments operation line for line.
     */
    @WebOperation(title = "Списания")
    public void charges()
        throws BGException
    {
        int pm = req.getInt( "periodMonth", 6 );

        try( ChargeDao chargeManager = new ChargeDao( con ) )
        {
            try( ChargeTypeDao chargeTypeManager = new ChargeTypeDao( con ) )
            {
                LocalDate currentLocalDate = LocalDate.now();
                Contract contract = (Contract)context.getRequest().getSession().getAttribute( "contract_current" );

                Date cdf = contract.getDateFrom();
                Period period = new Period( pm > 0 ? currentLocalDate.minusMonths( pm ) : TimeUtils.convertDateToLocalDate( cdf ), currentLocalDate );

                SearchResult<Charge> searchResult = new SearchResult<Charge>( period, null );

                chargeManager.searchChargeList( searchResult, Arrays.asList( contractId ) );

                List<Charge> charges = searchResult.getList();
                List<Integer> cTypeIdList = new ArrayList<Integer>();

                for( Charge charge : charges )
                {
                    int typeId = charge.getTypeId();

                    if( !cTypeIdList.contains( typeId ) )
                    {
                        cTypeIdList.add( typeId );
                    }
                }

                setResultParam( "balancePeriod", period );
                setResultParam( "balanceCharges", charges );
                setResultParam( "balanceChargeTypes", chargeTypeManager.getTypeMapByIds( cTypeIdList ) );
            }
        }

        requestDispatcher( moduleName, "balance_charges" );
    }

    /**
     * Collects per-service totals month by month over the chosen period and passes the rows and
     * the period to the accounts view.
     */
    @WebOperation(title = "Наработка")
    public void accounts()
        throws BGException
    {
        List<Object[]> accounts = new ArrayList<Object[]>();
        List<Integer> cidList = Arrays.asList( contractId );

        int pm = req.getInt( "periodMonth", 6 );

        LocalDate currentLocalDate = LocalDate.now();
        Contract contract = (Contract)context.getRequest().getSession().getAttribute( "contract_current" );

        Date cdf = contract.getDateFrom();
        Period period = new Period( pm > 0 ? currentLocalDate.minusMonths( pm ) : TimeUtils.convertDateToLocalDate( cdf ), currentLocalDate );

        // Steps back one month at a time while the date is still after the period start. Example:
        // `pm=2` on 15 March gives a start of 15 January. March and February are added, then 15
        // January is not after the start, so January is not included.
        while( currentLocalDate.isAfter( period.getLocalDateFrom() ) )
        {
            addAccountData( currentLocalDate, cidList, accounts );
            currentLocalDate = currentLocalDate.minusMonths( 1 );
        }

        setResultParam( "balancePeriod", period );
        setResultParam( "balanceAccounts", accounts );

        requestDispatcher( moduleName, "balance_accounts" );
    }

    /**
     * Like payments, but reserves are read with `getReserveList(contractId, period, 2)` and their
     * types come from `ReserveTypeDao`.
     */
    @WebOperation(title = "Резервы")
    public void reserves()
        throws BGException
    {
        int pm = req.getInt( "periodMonth", 6 );

        try( ReserveDao reserveManager = new ReserveDao( con ) )
        {
            try( ReserveTypeDao reserveTypeManager = new ReserveTypeDao( con ) )
            {
                LocalDate currentLocalDate = LocalDate.now();
                Contract contract = (Contract)context.getRequest().getSession().getAttribute( "contract_current" );

                Date cdf = contract.getDateFrom();
                Period period = new Period( pm > 0 ? currentLocalDate.minusMonths( pm ) : TimeUtils.convertDateToLocalDate( cdf ), currentLocalDate );

                List<Reserve> reserves = reserveManager.getReserveList( contractId, period, 2 );

                List<Integer> rTypeIdList = new ArrayList<Integer>();

                for( Reserve reserve : reserves )
                {
                    int typeId = reserve.getTypeId();

                    if( !rTypeIdList.contains( typeId ) )
                    {
                        rTypeIdList.add( typeId );
                    }
                }

                setResultParam( "balancePeriod", period );
                setResultParam( "balanceReserves", reserves );
                setResultParam( "balanceReserveTypes", reserveTypeManager.getTypeMapByIds( rTypeIdList ) );
            }
        }

        requestDispatcher( moduleName, "balance_reserves" );
    }

    /**
     * Shows this contract's free funds and each subcontract's current amount. When `commit` is
     * above zero, it first transfers the amounts posted under each subcontract's id.
     */
    @WebOperation(title = "Перенос средств")
    public void distributeBalance()
        throws BGException
    {
        try( ContractDao contractManager = new ContractDao( con, userId ) )
        {
            try( BalanceUtils balanceUtils = new BalanceUtils( con ) )
            {
                ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract contract = contractManager.get( contractId );
                // A missing contract ends the request with a popup error, and the distribution
                // view is not dispatched.
                if( contract == null )
                {
                    setWebErrorMessage( new ActionMessage( "balanceRoot", "close", "balanceQuery", "ОШИБКА: Договор с кодом " + contractId + " не найден!" ) );
                    return;
                }

                // Balance mode 0 reads the saldo and any other mode reads the balance, both as of
                // now. The same rule is applied to each subcontract further down.
                boolean isCredit = contract.getBalanceMode() == 0;
                BigDecimal summa = isCredit ? balanceUtils.getSaldo( new Date(), contractId ) : balanceUtils.getBalance( new Date(), contractId );
                setResultParam( "freeAmount", summa );

                // sum check
                int commit = req.getInt( "commit", 0 );
                if( commit > 0 )
                {
                    Date currentDate = new Date();

                    BigDecimal amount = BigDecimal.ZERO;

                    List<Payment> paymentList = new ArrayList<Payment>();
                    List<Charge> chargeList = new ArrayList<Charge>();

                    // Both transfer types must be configured as nonzero setup values; otherwise
                    // the request stops before anything is written.
                    int transferPaymentType = setup.getInt( "transfer.payment.type", 0 );
                    int transferChargeType = setup.getInt( "transfer.charge.type", 0 );
                    if( (transferPaymentType == 0) || (transferChargeType == 0) )
                    {
                        setWebErrorMessage( new ActionMessage( "balanceRoot", "close", "balanceQuery", "ОШИБКА: Не заданы настройки переноса средств. Обратитесь к администрации." ) );
                        return;
                    }

                    for( ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract subContract : contractManager.getSubContracts( contractId, 1 ) )
                    {
                        // Each subcontract's amount comes from the request parameter named by its
                        // numeric id and defaults to zero when absent.
                        BigDecimal value = req.getBigDecimal( String.valueOf( subContract.getId() ), BigDecimal.ZERO );
                        // The running total is checked after each addition, so any overrun aborts
                        // the whole request before anything is written. Example: with free funds
                        // of 100 and inputs 60 and 50, the check fails on the second subcontract
                        // and no transfer is made.
                        amount = amount.add( value );

                        // controlling the amount not exceeding the superordinate contract's balance
                        if( amount.compareTo( summa ) > 0 )
                        {
                            setWebErrorMessage( new ActionMessage( "balanceRoot", "close", "balanceQuery", "ОШИБКА: Введенные суммы превышают свободные средства супердоговора!" ) );
                            return;
                        }

                        // A zero amount is skipped silently and a negative one aborts with an
                        // error. A positive amount yields a payment on the subcontract and an
                        // equal charge on this contract, both dated with the same `currentDate`.
                        if( value.compareTo( BigDecimal.ZERO ) >= 0 )
                        {
                            if( value.compareTo( BigDecimal.ZERO ) > 0 )
                            {
                                paymentList.add( Payment.builder().setTypeId( transferPaymentType ).setContractId( subContract.getId() ).setDate( currentDate ).setSum( value ).setComment( "Перенос средств с супердоговора" ).build() );
                                chargeList.add( Charge.builder().setTypeId( transferChargeType ).setContractId( contractId ).setDate( currentDate ).setSum( value ).setComment( "Перенос средств на субдоговор " + subContract.getTitle() + " ( " + subContract.getComment() + " )" ).build() );
                            }
                        }
                        else
                        {
                            setWebErrorMessage( new ActionMessage( "balanceRoot", "close", "balanceQuery", "ОШИБКА: Введенная сумма меньше нуля!" ) );
                            return;
                        }
                    }

                    // Charges on this contract are written before any payment is written; both
                    // are committed together.
                    try( ChargeDao chargeManager = new ChargeDao( con ) )
                    {
                        // Each charge is stored, then this contract's balance is recalculated. The
                        // charge and balance-change events are passed to `publishAfterCommit`
                        // instead of being published immediately.
                        for( Charge charge : chargeList )
                        {
                            chargeManager.update( charge );
                            balanceUtils.updateBalance( currentDate, contractId );

                            context.publishAfterCommit( new ChargeEvent( 0, charge ) );
                            context.publishAfterCommit( new ContractBalanceChangedEvent( charge.getContractId(), 4, charge.getSum() ) );
                        }
                    }

                    try( PaymentDao paymentManager = new PaymentDao( con ) )
                    {
                        for( Payment payment : paymentList )
                        {
                            // Each payment is stored, then the receiving subcontract's balance is
                            // recalculated for the same date.
                            paymentManager.update( payment );
                            balanceUtils.updateBalance( currentDate, payment.getContractId() );

                            context.publishAfterCommit( new PaymentEvent( 0, payment ) );
                            context.publishAfterCommit( new ContractBalanceChangedEvent( payment.getContractId(), 3, payment.getSum() ) );
                        }
                    }

                    // Final recalculation of this contract's balance after all charges and
                    // payments are written.
                    balanceUtils.updateBalance( currentDate, contractId );

                    // The connection is committed only after every write. `summa` is then reduced
                    // by the transferred total instead of being re-read; for example, 100 free and
                    // 30 moved shows 70.
                    ServerUtils.commitConnection( con );
                    summa = summa.subtract( amount );
                }

                setResultParam( "freeAmount", summa );

                List<Object[]> result = new ArrayList<Object[]>();

                // The subcontract list is built after any commit, so the amounts shown include the
                // transfer. Each row holds id, title, comment and the saldo or balance.
                for( ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract subContract : contractManager.getSubContracts( contractId, 1 ) )
                {
                    boolean creditInside = subContract.getBalanceMode() == 0;
                    Object[] str = new Object[4];

                    str[0] = subContract.getId();
                    str[1] = subContract.getTitle();
                    str[2] = subContract.getComment();
                    str[3] = creditInside ? balanceUtils.getSaldo( new Date(), subContract.getId() ) : balanceUtils.getBalance( new Date(), subContract.getId() );

                    result.add( str );
                }

                setResultParam( "subContracts", result );
            }
        }

        requestDispatcher( moduleName, "balance_distribute" );
    }

    /**
     * Puts the message into the result and dispatches the shared popup view. Callers return right
     * after this, so their own view is not dispatched as well.
     */
    private void setWebErrorMessage( ActionMessage message )
    {
        setResultParam( "message", message );
        requestDispatcher( "include", "popup_message" );
    }

    /**
     * Appends one row per `contract_account` record whose month and year match the given date, for
     * every id in `cidList`, with the service title taken from a left join.
     */
    private void addAccountData( LocalDate currentLocalDate, List<Integer> cidList, List<Object[]> accounts )
        throws BGException
    {
        // The contract ids are written into the SQL text via `Utils.toString`, while the month and
        // year are bound as parameters 1 and 2.
        String query = "SELECT t2.title, t1.summa FROM contract_account AS t1 LEFT JOIN service AS t2 ON t1.sid=t2.id WHERE cid IN ( " + Utils.toString( cidList ) + " ) AND mm=? AND yy=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, currentLocalDate.getMonthValue() );
            ps.setInt( 2, currentLocalDate.getYear() );

            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                Object[] str = new Object[3];

                BigDecimal value = rs.getBigDecimal( 2 );

                String serviceTitle = rs.getString( 1 );

                // Each row holds the passed date itself, the service title or "?" when the left
                // join found no service, and the sum as text. `String.valueOf` turns a null sum
                // into "null".
                str[0] = TimeUtils.convertLocalDateToDate( currentLocalDate );
                str[1] = serviceTitle == null ? "?" : serviceTitle;
                str[2] = String.valueOf( value );
                accounts.add( str );
            }
            rs.close();
        }
        catch( Exception e )
        {
            // Any failure while preparing, executing or reading is rethrown wrapped in
            // `BGException`.
            throw new BGException( e );
        }
    }

}
