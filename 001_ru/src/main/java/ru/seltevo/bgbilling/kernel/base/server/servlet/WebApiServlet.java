/*
 * Exposes the subscriber WebApi over HTTP, handling GET and POST alike, and only while the
 * web.api.enable setting is on. For each request the WebApi class is loaded by name and built
 * around the HttpServletRequest. The operation then runs inside a fresh ServerContext that is
 * pushed onto the thread and always destroyed and popped afterwards. The API's error code or its
 * data map is then written into the XML response, with append rendering the data recursively.
 */
package ru.seltevo.bgbilling.kernel.base.server.servlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.CDATA;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.webapi.server.WebApiBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

/**
 * HTTP API для абонентов (ru.seltevo.bgbilling.kernel.webapi.server.WebApi): параметр operation -
 * операция, остальные - её параметры. Ответ - &lt;data status="ok"&gt; с элементами результата
 * (списки - элементами item) или &lt;data status="error" code="…"&gt;текст&lt;/data&gt;. Работает только
 * при настройке web.api.enable=1.
 */
@WebServlet( name = "WebApi", urlPatterns = { "/webapi" } )
public class WebApiServlet
    extends HttpServlet
{
    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp )
        throws IOException
    {
        // GET is routed to doPost, so the operation and its parameters may also come from the
        // query string.
        doPost( req, resp );
    }

    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp )
        throws IOException
    {
        req.setCharacterEncoding( "UTF-8" );
        Document doc = ExecuterServlet.newResponse();
        Element data = doc.getDocumentElement();
        // When the setting is off, the reply is HTTP 403 with an error body, and no WebApi class
        // is loaded.
        if( !Setup.getSetup().getBoolean( "web.api.enable", false ) )
        {
            resp.setStatus( HttpServletResponse.SC_FORBIDDEN );
            ExecuterServlet.setStatus( data, "error", "WebApi отключен" );
            ExecuterServlet.send( resp, doc );
            return;
        }
        String operation = req.getParameter( "operation" );
        WebApiBase api;
        try
        {
            // The implementation is resolved by name on every request. Any reflective failure,
            // such as an absent class, no constructor taking HttpServletRequest, or a throwing
            // constructor, ends in an error reply rather than an exception.
            api = Class.forName( "ru.seltevo.bgbilling.kernel.webapi.server.WebApi" ).asSubclass( WebApiBase.class )
                .getConstructor( HttpServletRequest.class ).newInstance( req );
        }
        catch( ReflectiveOperationException e )
        {
            ExecuterServlet.setStatus( data, "error", "WebApi недоступен" );
            ExecuterServlet.send( resp, doc );
            return;
        }
        // соединения операции (Setup.getDBConnection) - контекста запроса, закрываются с ним
        ServerContext context = new ServerContext( Setup.getSetup(), 0, 0 );
        // push returns the previous thread context, and pop restores it in finally, so the request
        // thread does not keep this context afterwards.
        ThreadContext parent = ServerContext.push( context );
        try
        {
            api.execute( Utils.maskNull( operation ) );
            // The commit happens only after execute returns normally. An exception skips it, and
            // finally still destroys the context.
            context.commit();
        }
        catch( Exception e )
        {
            // The exception message becomes the error text. The return inside catch still runs the
            // finally block before leaving.
            ExecuterServlet.setStatus( data, "error", e.getMessage() );
            ExecuterServlet.send( resp, doc );
            return;
        }
        finally
        {
            context.destroy();
            ServerContext.pop( context, parent );
        }
        // An application error reported through getErrorCode takes precedence: the error text is
        // set, the code goes into a code attribute (e.g. code="3"), and the data map is not
        // written.
        if( api.getErrorCode() != 0 )
        {
            ExecuterServlet.setStatus( data, "error", api.getErrorText() );
            data.setAttribute( "code", String.valueOf( api.getErrorCode() ) );
        }
        else
        {
            for( Map.Entry<String, Object> entry : api.getDataMap().entrySet() )
            {
                append( data, entry.getKey(), entry.getValue() );
            }
        }
        ExecuterServlet.send( resp, doc );
    }

    // Renders value as an element named name: a List gets one item child per element, a Map gets
    // one child per entry named by String.valueOf(key), CDATA becomes a CDATA section, other
    // non-null values become toString text, and null leaves the element empty. Example:
    // {balance=10, list=[1, 2]} gives
    // <balance>10</balance><list><item>1</item><item>2</item></list>. Keys that are not valid XML
    // names make createElement throw a DOMException.
    private static void append( Element parent, String name, Object value )
    {
        Element element = parent.getOwnerDocument().createElement( name );
        parent.appendChild( element );
        if( value instanceof List )
        {
            for( Object item : (List<?>)value )
            {
                append( element, "item", item );
            }
        }
        else if( value instanceof Map )
        {
            for( Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet() )
            {
                append( element, String.valueOf( entry.getKey() ), entry.getValue() );
            }
        }
        else if( value instanceof CDATA )
        {
            element.appendChild( parent.getOwnerDocument().createCDATASection( Utils.maskNull( ((CDATA)value).getValue() ) ) );
        }
        else if( value != null )
        {
            element.setTextContent( value.toString() );
        }
    }
}
