/*
 * Serves the subscriber self-service pages. Each request first handles logout, then an optional
 * login by contract title and password, and then requires a session holding an Integer
 * CONTRACT_ID. The contract is reloaded from the database on every request and stored in both the
 * session and the request. After that, the named action class is resolved from the kernel or
 * module package and run through ActionHandler. Action errors become an error request attribute,
 * and the main JSP is included unless the action marked the request DISPATCHED; all pages are JSP
 * includes under AbstractAction.JSP_ROOT.
 */
package ru.seltevo.bgbilling.kernel.base.server.servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionHandler;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

/**
 * Личный кабинет абонента: вход по номеру (title) и паролю договора (параметры user, pswd), затем
 * действия action (Balance, Notes, …) с операцией operation (по умолчанию execute) через
 * ActionHandler. Действия ядра - ru.seltevo.bgbilling.kernel.contract.basic.server.action.web.Action&lt;action&gt;,
 * модуля mid - &lt;пакет сервера модуля&gt;.action.web.Action&lt;action&gt;. Изменения записываются от
 * пользователя -1 (абонент).
 */
@WebServlet( name = "WebContract", urlPatterns = { "/webcontract" } )
public class WebContractServlet
    extends HttpServlet
{
    private static final Logger logger = LogManager.getLogger();

    /** атрибут сессии: код договора, вошедшего в кабинет */
    public static final String CONTRACT_ID = "contract_id";
    /** атрибут сессии: договор (старый бин), его читают действия */
    public static final String CONTRACT_CURRENT = "contract_current";

    // The prefix is joined directly to the action name, so action Balance gives
    // ...action.web.ActionBalance.
    private static final String KERNEL_ACTION_PACKAGE = "ru.seltevo.bgbilling.kernel.contract.basic.server.action.web.Action";

    // Created once per servlet instance and shared by every request that instance serves.
    private final ActionHandler actionHandler = new ActionHandler();

    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp )
        throws ServletException, IOException
    {
        // GET and POST behave identically, so the login and action parameters may arrive in the
        // query string.
        doPost( req, resp );
    }

    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp )
        throws ServletException, IOException
    {
        req.setCharacterEncoding( "UTF-8" );
        // The content type is set before any include, so the JSP output goes out as UTF-8 HTML.
        resp.setContentType( "text/html; charset=UTF-8" );
        Setup setup = Setup.getSetup();
        String action = req.getParameter( "action" );

        // Logout is checked before login, so a request carrying both action=logout and user only
        // logs out.
        if( "logout".equals( action ) )
        {
            HttpSession session = req.getSession( false );
            if( session != null )
            {
                session.invalidate();
            }
            show( req, resp, "login" );
            return;
        }

        // Login is tried whenever user is present, even if the session already holds a contract. A
        // failed attempt shows the login page and leaves the existing session untouched.
        if( req.getParameter( "user" ) != null )
        {
            Contract contract = login( setup, req.getParameter( "user" ), req.getParameter( "pswd" ) );
            if( contract == null )
            {
                logger.warn( "Web login failed " + req.getParameter( "user" ) + " from " + req.getRemoteAddr() );
                req.setAttribute( "error", "Неверный номер договора или пароль" );
                show( req, resp, "login" );
                return;
            }
            // changeSessionId gives a new id but keeps the session's attributes. CONTRACT_ID is
            // overwritten on the next line and CONTRACT_CURRENT further down, after the reload.
            if( req.getSession( false ) != null )
            {
                req.changeSessionId();
            }
            req.getSession( true ).setAttribute( CONTRACT_ID, contract.getId() );
            logger.info( "Web login " + contract.getTitle() + " from " + req.getRemoteAddr() );
        }

        HttpSession session = req.getSession( false );
        Object contractId = session != null ? session.getAttribute( CONTRACT_ID ) : null;
        // The instanceof test also covers a null session and an absent attribute, and both lead to
        // the login page.
        if( !(contractId instanceof Integer) )
        {
            show( req, resp, "login" );
            return;
        }

        // The pooled connection and the manager are both closed at the end of this block, before
        // the action runs. The action sees the contract through the CONTRACT_CURRENT session
        // attribute and the contract request attribute.
        try( Connection con = setup.getDBConnectionFromPool(); ContractManager contractManager = new ContractManager( con ) )
        {
            Contract contract = contractManager.getContractById( (Integer)contractId );
            // A contract that no longer exists ends the session and returns the visitor to the
            // login page.
            if( contract == null )
            {
                session.invalidate();
                show( req, resp, "login" );
                return;
            }
            session.setAttribute( CONTRACT_CURRENT, contract );
            req.setAttribute( "contract", contract );
        }
        catch( Exception e )
        {
            // A database failure aborts the request with a ServletException instead of rendering a
            // page.
            throw new ServletException( e );
        }

        if( Utils.notBlankString( action ) )
        {
            try
            {
                // mid defaults to -1 when it is absent or unparsable, which selects the kernel
                // action package. The session's contract id is passed to the handler along with
                // -1.
                actionHandler.handle( getActionClass( action, Utils.parseInt( req.getParameter( "mid" ), -1 ) ), setup, null, null, req, resp,
                    getServletContext(), (Integer)contractId, -1 );
            }
            catch( BGMessageException e )
            {
                // A BGMessageException, which getActionClass also throws for unknown actions or
                // modules, is shown as-is. Other exceptions are logged with their stack trace and
                // shown by message, or by toString when the message is null.
                req.setAttribute( "error", e.getMessage() );
            }
            catch( Exception e )
            {
                logger.error( action + ": " + e.getMessage(), e );
                req.setAttribute( "error", e.getMessage() != null ? e.getMessage() : e.toString() );
            }
        }

        // An action that rendered its own page sets DISPATCHED, and this suppresses the main page.
        if( req.getAttribute( AbstractAction.DISPATCHED ) == null )
        {
            show( req, resp, "main" );
        }
    }

    /**
     * Договор с номером title и паролем pswd, или null.
     */
    static Contract login( Setup setup, String title, String pswd )
    {
        // A blank title or a null password returns null without touching the database. The title
        // is trimmed and the password compared exactly, and a contract whose password is null
        // never matches. Any exception is logged and also yields null, so the caller cannot tell
        // it from bad credentials.
        if( Utils.isBlankString( title ) || pswd == null )
        {
            return null;
        }
        try( Connection con = setup.getDBConnectionFromPool(); ContractManager contractManager = new ContractManager( con ) )
        {
            Contract contract = contractManager.getContractByTitle( title.trim() );
            return contract != null && contract.getPswd() != null && contract.getPswd().equals( pswd ) ? contract : null;
        }
        catch( Exception e )
        {
            logger.error( e.getMessage(), e );
            return null;
        }
    }

    // Builds the class name as the kernel prefix plus the action, or, when moduleId > 0, the
    // module's server package plus ".action.web.Action" plus the action. Example: module package
    // a.b with action Notes gives a.b.action.web.ActionNotes. The action must match \w+, so no dot
    // reaches the class name and only classes in that package are loaded. The class must also
    // extend AbstractAction, and any miss throws BGMessageException naming the action.
    private static Class<? extends AbstractAction> getActionClass( String action, int moduleId )
        throws BGException
    {
        String className = KERNEL_ACTION_PACKAGE + action;
        if( moduleId > 0 )
        {
            BGModule module = ModuleCache.getInstance().getModule( moduleId );
            // An unknown module, or one with no installed module, is rejected before any class
            // lookup.
            if( module == null || module.getInstalledModule() == null )
            {
                throw new BGMessageException( "Модуль не найден: " + moduleId );
            }
            className = module.getInstalledModule().getPackageServer() + ".action.web.Action" + action;
        }
        try
        {
            if( action.matches( "\\w+" ) )
            {
                Class<?> clazz = Class.forName( className );
                if( AbstractAction.class.isAssignableFrom( clazz ) )
                {
                    return clazz.asSubclass( AbstractAction.class );
                }
            }
        }
        catch( ClassNotFoundException e )
        {
            // нет такого действия
        }
        throw new BGMessageException( "Действие не найдено: " + action );
    }

    private void show( HttpServletRequest req, HttpServletResponse resp, String page )
        throws ServletException, IOException
    {
        // The page name maps to JSP_ROOT + name + ".jsp", e.g. login becomes <JSP_ROOT>login.jsp.
        // Because the page is included, it is rendered inside this servlet's response.
        getServletContext().getRequestDispatcher( AbstractAction.JSP_ROOT + page + ".jsp" ).include( req, resp );
    }
}
