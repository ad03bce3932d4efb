/*
 * Servlet bound to one class name. On every request it asks DynamicClassManager for the class,
 * creates a fresh instance through its public no-argument constructor, and hands the request and
 * response to it as an HttpService.
 */
package ru.seltevo.bgbilling.server.api;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;

/**
 * Сервлет, передающий запрос динамическому классу HttpService. Класс загружается при каждом
 * запросе, так что перекомпилированный класс действует сразу.
 */
public class DynamicExecutor
    extends HttpServlet
{
    private final String className;

    public DynamicExecutor( String className )
    {
        this.className = className;
    }

    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException
    {
        try
        {
            // A class that does not implement HttpService fails the cast with ClassCastException,
            // which reaches the container as a ServletException.
            Class<?> clazz = DynamicClassManager.getInstance().loadClass( className );
            ((HttpService)clazz.getConstructor().newInstance()).service( request, response );
        }
        catch( IOException | ServletException e )
        {
            // IO and servlet errors pass through unchanged. Any other exception from loading,
            // construction or the handler is wrapped in a ServletException below.
            throw e;
        }
        catch( Exception e )
        {
            throw new ServletException( e );
        }
    }
}
