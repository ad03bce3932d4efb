/*
 * Base class for contract web-cabinet actions. Subclasses implement execute and other operations,
 * publish results as request attributes through setResultParam, and render a JSP by including it
 * through requestDispatcher. This class assigns only moduleName; context, req, con and the other
 * protected fields must be set before execute or any helper runs, because setResultParam and
 * requestDispatcher dereference context.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import java.nio.file.Paths;
import java.sql.Connection;

import jakarta.servlet.RequestDispatcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebAction;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

/**
 * Действие личного кабинета договора: операции - открытые методы без параметров, выполняются
 * ActionHandler. Результат - атрибуты запроса (setResultParam) и страница JSP
 * WEB-INF/webcontract/&lt;модуль&gt;/&lt;страница&gt;.jsp в webroot (requestDispatcher).
 */
public abstract class AbstractAction
{
    private static final Logger logger = LogManager.getLogger();

    /** каталог страниц личного кабинета в webroot */
    public static final String JSP_ROOT = "/WEB-INF/webcontract/";
    /** атрибут запроса: страница уже выведена операцией */
    public static final String DISPATCHED = "dispatched";

    protected ActionContext context;
    protected ActionRequest req;
    protected Connection con;
    protected int userId;
    protected int moduleId;
    protected int contractId;
    protected Setup setup;
    protected ParameterMap moduleSetup;
    protected final String moduleName;

    public AbstractAction( String moduleName )
    {
        this.moduleName = moduleName;
    }

    /**
     * Основная страница действия.
     */
    public abstract void execute()
        throws BGException;

    protected void setResultParam( String key, Object value )
    {
        context.getRequest().setAttribute( key, value );
    }

    /**
     * Выводит страницу WEB-INF/webcontract/&lt;module&gt;/&lt;page&gt;.jsp с атрибутами запроса.
     */
    protected void requestDispatcher( String module, String page )
    {
        // Normalizing collapses "." and ".." segments, and backslashes from a Windows separator
        // are turned back into "/" for the dispatcher. For example, module "inet" and page "list"
        // give "/WEB-INF/webcontract/inet/list.jsp".
        String path = Paths.get( JSP_ROOT, module, page + ".jsp" ).normalize().toString().replace( '\\', '/' );
        try
        {
            RequestDispatcher dispatcher = context.getServletContext().getRequestDispatcher( path );
            // The content type is set by the including side because a resource pulled in with
            // include cannot change response headers.
            context.getResponse().setContentType( "text/html; charset=UTF-8" );
            // Records the rendered path in the request so later code can tell that a page has
            // already been written.
            context.getRequest().setAttribute( DISPATCHED, path );
            dispatcher.include( context.getRequest(), context.getResponse() );
        }
        catch( Exception e )
        {
            logger.error( path + ": " + e.getMessage(), e );
            // Every failure, including a null dispatcher for an unknown path, is logged with the
            // path and rethrown as unchecked.
            throw new IllegalStateException( "Ошибка вывода страницы " + path, e );
        }
    }

    /**
     * Заголовок страницы пункта menuItemId веб-меню: название действия (&#64;WebAction).
     */
    protected String getPageTitle( int menuItemId, String module )
    {
        // The title comes from the class's @WebAction annotation; a class without it gets an empty
        // string.
        WebAction webAction = getClass().getAnnotation( WebAction.class );
        return webAction != null ? webAction.title() : "";
    }
}
