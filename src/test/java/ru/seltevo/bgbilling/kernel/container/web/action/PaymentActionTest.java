package ru.seltevo.bgbilling.kernel.container.web.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static seltevo.billing.server.TestServer.insert;
import static seltevo.billing.server.TestServer.titles;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;
import ru.seltevo.common.Preferences;
import seltevo.billing.server.TestServer;

/**
 * A payment module's web action on AbstractPaymentAction, run by ActionHandler as the web cabinet runs it.
 */
public class PaymentActionTest
{
    /**
     * The module id and the contract id are the same number, picked so that they do not clash with
     * other rows.
     */
    static final int MID = 18421;
    static final int CID = 18421;

    /** the payment module of the test: limits of the sum, weekly autopayment with the sum of the request */
    public static class ActionTestPay
        extends AbstractPaymentAction
    {
        /**
         * Sum limits of the module, read through the class passed as constantClass. The module's
         * settings override the maximum.
         */
        public static Integer TESTPAY_SUM_MIN = 5;
        public static Integer TESTPAY_SUM_MAX = 1000;

        public ActionTestPay()
        {
            super( "testpay" );
        }

        @Override
        public void pay()
            throws Exception
        {
            super.pay();
            // The sum checked against the limits becomes the result attribute "sum", with a scale
            // of 2 (50 gives 50.00).
            setResultParam( "sum", payCheckSum( "testpay", ActionTestPay.class ) );
        }

        @Override
        public void autopayment()
            throws Exception
        {
            super.autopayment();
            // The manager's autopaymentOff is a no-op, so switching modes only changes rows in
            // contract_autopayment.
            autopaymentImpl( "testpay", new AbstractAutopaymentManager( con, moduleId )
            {
                @Override
                public void autopaymentOff( Autopayment autopayment )
                {
                }
            }, ActionTestPay.class );
        }

        @Override
        protected void autopaymentWeek( String prefix, Preferences modeData, Autopayment autopayment, Class<?> constantClass )
        {
            // The weekly mode takes its sum from the request, and 0 when it has none.
            autopayment.setSum( req.getBigDecimal( "sum", BigDecimal.ZERO ) );
            autopayment.setMode( ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode.WEEK );
        }

        @Override
        protected void autopaymentMonth( String prefix, Preferences modeData, Autopayment autopayment, Class<?> constantClass )
        {
        }

        @Override
        protected void autopaymentAuto( String prefix, Preferences modeData, Autopayment autopayment, Class<?> constantClass )
        {
        }
    }

    @BeforeAll
    static void module()
        throws Exception
    {
        // Clears rows left by an earlier run before the contract and the module settings are
        // inserted.
        removeThem();
        insert( "INSERT INTO contract (id, title, date1) VALUES (" + CID + ", 'pa-1', '2024-01-01')" );
        // Caps the sum at 100 and enables autopayment for the testpay prefix.
        insert( "INSERT INTO module_config (module_id, title, config, active) VALUES (" + MID + ", 'pa', 'testpay.sum.max=100\ntestpay.autopayment.enable=1', 1)" );
    }

    @AfterAll
    static void removeThem()
        throws Exception
    {
        insert( "DELETE FROM contract WHERE id=" + CID );
        insert( "DELETE FROM contract_module WHERE cid=" + CID );
        insert( "DELETE FROM contract_module_config WHERE cid=" + CID );
        insert( "DELETE FROM contract_autopayment WHERE cid=" + CID );
        insert( "DELETE FROM module_config WHERE module_id=" + MID );
    }

    /**
     * Runs an operation of the action with request parameters; returns the request attributes.
     */
    static Map<String, Object> run( String operation, String... params )
        throws Exception
    {
        // Extra parameters come in name/value pairs, so params must have an even length.
        Map<String, String> parameters = new HashMap<>( Map.of( "operation", operation, "mid", String.valueOf( MID ) ) );
        for( int i = 0; i < params.length; i += 2 )
        {
            parameters.put( params[i], params[i + 1] );
        }
        Map<String, Object> attributes = new HashMap<>();
        // The request proxy answers only getParameter, setAttribute and getAttribute from the two
        // maps. Every other method returns null.
        HttpServletRequest request = proxy( HttpServletRequest.class, ( method, args ) -> switch( method )
        {
            case "getParameter" -> parameters.get( args[0] );
            case "setAttribute" -> attributes.put( (String)args[0], args[1] );
            case "getAttribute" -> attributes.get( args[0] );
            default -> null;
        } );
        RequestDispatcher dispatcher = proxy( RequestDispatcher.class, ( method, args ) -> null );
        // Any call on the servlet context returns the dispatcher, whose methods do nothing.
        ServletContext servletContext = proxy( ServletContext.class, ( method, args ) -> dispatcher );
        // The cabinet's contract is CID; the null arguments and -1 are passed as the cabinet
        // passes them here.
        new ActionHandler().handle( ActionTestPay.class, TestServer.setup(), null, null, request, proxy( HttpServletResponse.class, ( method, args ) -> null ),
            servletContext, CID, -1 );
        return attributes;
    }

    interface Call
    {
        Object call( String method, Object[] args );
    }

    static <T> T proxy( Class<T> type, Call call )
    {
        // Every interface method is forwarded to call with its name and arguments.
        return type.cast( Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type }, ( object, method, args ) -> call.call( method.getName(), args ) ) );
    }

    @Test
    void payNeedsTheModuleAndChecksTheSum()
        throws Exception
    {
        // Starts without the module link, so the result does not depend on test order.
        insert( "DELETE FROM contract_module WHERE cid=" + CID );
        // The execute operation shows the payment page even when the contract lacks the module.
        assertEquals( "include/payment.jsp", run( "execute" ).get( "jspPage" ) );
        assertEquals( "Оплата не доступна, модуль не подключен на договор.",
            assertThrows( BGMessageException.class, () -> run( "pay", "sum", "50" ) ).getMessage() );

        insert( "INSERT INTO contract_module (cid, mid) VALUES (" + CID + ", " + MID + ")" );
        assertEquals( new BigDecimal( "50.00" ), run( "pay", "sum", "50", "customerAddress", "pa@example.com" ).get( "sum" ) );
        // The customer address is stored in two contract_module_config rows, both holding the
        // address.
        assertEquals( "[pa@example.com, pa@example.com]", titles( "SELECT mid, value FROM contract_module_config WHERE cid=" + CID + " AND `key`='customerAddress'" ).toString() );
        // testpay.sum.max=100 of the module's settings overrides TESTPAY_SUM_MAX
        assertThrows( BGMessageException.class, () -> run( "pay", "sum", "150" ) );
        // 3 is below TESTPAY_SUM_MIN of 5, so the sum is refused.
        assertThrows( BGMessageException.class, () -> run( "pay", "sum", "3" ) );
    }

    @Test
    void autopaymentSwitchesModes()
        throws Exception
    {
        // IGNORE tolerates the link that payNeedsTheModuleAndChecksTheSum may already have made.
        insert( "INSERT IGNORE INTO contract_module (cid, mid) VALUES (" + CID + ", " + MID + ")" );
        run( "autopayment", "mode", "1", "sum", "40" );
        run( "autopayment", "mode", "0" );
        // Switching to mode 0 closes the mode 1 row, which keeps its sum of 40.00 and gets time2
        // set. It then opens a new row with sum 0.00, since no sum was sent.
        assertEquals( "[1 40.00 closed, 0 0.00 open]",
            titles( "SELECT id, CONCAT(mode, ' ', summa, IF(time2 IS NULL, ' open', ' closed')) FROM contract_autopayment WHERE cid=" + CID + " ORDER BY id" ).toString() );
    }
}
