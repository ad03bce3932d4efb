/*
 * Serves POSTed XML actions for logged-in users. It resolves the session user, finds the action in
 * the module then kernel directory, and asks PermissionOfRoles to allow it. It then instantiates
 * the action class by name inside a pushed ServerContext that is committed on success and always
 * destroyed. Errors and denials replace the response body with a status and a text; the helper
 * methods that build and send the document are static and package-visible.
 */
package ru.seltevo.bgbilling.kernel.base.server.servlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.security.server.FindAction;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.worker.ThreadContext;
import seltevo.billing.server.contract.action.base.ActionBase;

/**
 * XML-запросы клиента: параметры module, action, mid, cid и атрибуты запроса. Права пользователя проверяет
 * PermissionOfRoles по справочнику действий (actions/&lt;имя&gt;.xml). Выполняет
 * seltevo.billing.server.&lt;module&gt;.action.Action&lt;action&gt; в транзакции и отвечает
 * &lt;data status="ok"&gt;…&lt;/data&gt;, при ошибке - status="error" или "message" с текстом ошибки.
 */
@WebServlet( name = "Executer", urlPatterns = { "/executer" } )
public class ExecuterServlet
    extends HttpServlet
{
    private static final Logger logger = LogManager.getLogger();

    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp )
        throws IOException
    {
        // The encoding has to be set before the first getParameter, otherwise parameters would be
        // decoded with the default charset.
        req.setCharacterEncoding( "UTF-8" );
        Document doc = newResponse();
        Element data = doc.getDocumentElement();

        String module = req.getParameter( "module" );
        String action = req.getParameter( "action" );
        // getSession(false) creates no session for anonymous requests, so they get the login
        // error.
        User user = getUser( req.getSession( false ) );
        if( user == null )
        {
            setStatus( data, "error", "Необходимо войти в систему" );
            send( resp, doc );
            return;
        }

        // права: действие ищется в справочнике модуля mid, затем ядра
        int mid = Utils.parseInt( req.getParameter( "mid" ), 0 );
        Map<String, String> requestMap = PermissionOfRoles.getRequestMap( req );
        // With mid greater than 0 the action is looked up in that module's directory first and
        // then in the kernel's ("0"); otherwise only in the kernel's.
        ModuleAction moduleAction = FindAction.find( mid > 0 ? new String[] { String.valueOf( mid ), "0" } : new String[] { "0" }, null, null, requestMap );
        // When no action description is found, the check runs against mid, or "0" for a negative
        // mid.
        String denied = PermissionOfRoles.getInstance().checkActionAllow( requestMap, moduleAction != null ? moduleAction.moduleId : String.valueOf( Math.max( mid, 0 ) ),
            moduleAction, user.getId(), Utils.parseInt( req.getParameter( "cid" ), 0 ) );
        if( denied != null )
        {
            setStatus( data, "error", denied );
            send( resp, doc );
            return;
        }

        ServerContext context = new ServerContext( Setup.getSetup(), mid, user.getId() );
        // The previous thread context is kept so that pop in finally can restore it.
        ThreadContext parent = ServerContext.push( context );
        try
        {
            // The class name is built from the parameters: module "contract" with action "Foo"
            // gives seltevo.billing.server.contract.action.ActionFoo; null means no such class.
            ActionBase actionBase = Utils.newInstance( "seltevo.billing.server." + module + ".action.Action" + action, ActionBase.class );
            if( actionBase == null )
            {
                throw new BGException( "Действие не найдено: " + module + "/" + action );
            }
            actionBase.execute( req, resp, context.getSetup(), context.getConnection(), user.getId(), data );
            // Commit is reached only when execute returns normally; any exception skips it.
            context.commit();
        }
        catch( BGMessageException e )
        {
            // BGMessageException is an expected user-facing message, so it is neither logged nor
            // reported as an error.
            setStatus( data, "message", e.getMessage() );
        }
        catch( Exception e )
        {
            logger.error( module + "/" + action + ": " + e.getMessage(), e );
            setStatus( data, "error", e.getMessage() != null ? e.getMessage() : e.toString() );
        }
        finally
        {
            // destroy always runs, whether the action succeeded or failed.
            context.destroy();
            ServerContext.pop( context, parent );
        }

        // An action may write the response itself; once the response is committed, the XML
        // document is not sent.
        if( !resp.isCommitted() )
        {
            send( resp, doc );
        }
    }

    /**
     * Пользователь сессии, если он есть и не заблокирован (то же правило, что при входе).
     */
    static User getUser( HttpSession session )
    {
        Object userId = session != null ? session.getAttribute( LoginServlet.USER_ID ) : null;
        User user = userId instanceof Integer ? UserMap.getUser( (Integer)userId ) : null;
        // Only users with status 0 are returned; a blocked user counts as not logged in.
        return user != null && user.getStatus() == 0 ? user : null;
    }

    static Document newResponse()
    {
        Document doc = XMLUtils.newDocument();
        Element data = doc.createElement( "data" );
        data.setAttribute( "status", "ok" );
        doc.appendChild( data );
        return doc;
    }

    static void setStatus( Element data, String status, String text )
    {
        // Everything the action added so far is removed, so an error response holds only its text.
        while( data.getFirstChild() != null )
        {
            data.removeChild( data.getFirstChild() );
        }
        data.setAttribute( "status", status );
        data.setTextContent( text );
    }

    static void send( HttpServletResponse resp, Document doc )
        throws IOException
    {
        resp.setContentType( "text/xml; charset=UTF-8" );
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
            transformer.transform( new DOMSource( doc ), new StreamResult( resp.getOutputStream() ) );
        }
        catch( TransformerException e )
        {
            // Serialization errors are rethrown as IOException to match doPost's signature.
            throw new IOException( e );
        }
    }
}
