/*
 * Base class for contract XML actions. execute stores the request, response, setup, connection,
 * user and response root in protected fields, reads cid, and then calls doAction. Subclasses
 * implement doAction using these fields and the parameter and element helpers. The fields are set
 * only in execute, so neither doAction nor the helpers work before it runs.
 */
package seltevo.billing.server.contract.action.base;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * XML-действие клиента: параметры запроса на входе, элементы ответа - в rootNode (элемент data ответа).
 * Выполняется в транзакции соединения con.
 */
public abstract class ActionBase
{
    protected Connection con;
    protected Setup setup;
    protected int cid;
    protected int userId;
    protected Element rootNode;
    protected HttpServletRequest request;
    protected HttpServletResponse response;

    public abstract void doAction()
        throws SQLException, BGException;

    /**
     * Выполнение действия для запроса.
     */
    public void execute( HttpServletRequest request, HttpServletResponse response, Setup setup, Connection con, int userId,
                         Element rootNode )
        throws SQLException, BGException
    {
        this.request = request;
        this.response = response;
        this.setup = setup;
        this.con = con;
        this.userId = userId;
        this.rootNode = rootNode;
        // cid is read before doAction so every subclass can use it; a missing or unparseable cid
        // gives -1.
        this.cid = getIntParameter( "cid", -1 );
        doAction();
    }

    protected String getParameter( String name )
    {
        // Returns null for an absent parameter, unlike the two-argument overload.
        return request.getParameter( name );
    }

    protected String getParameter( String name, String defaultValue )
    {
        String value = request.getParameter( name );
        return value != null ? value : defaultValue;
    }

    protected int getIntParameter( String name, int defaultValue )
    {
        return Utils.parseInt( request.getParameter( name ), defaultValue );
    }

    protected Element createElement( Element parent, String name )
    {
        // The element is created in the parent's owner document and appended as the last child, so
        // siblings keep insertion order; it is returned so the caller can set attributes.
        Element element = parent.getOwnerDocument().createElement( name );
        parent.appendChild( element );
        return element;
    }
}
