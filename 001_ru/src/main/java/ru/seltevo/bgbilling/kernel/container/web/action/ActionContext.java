/*
 * Extends the server call context with the servlet request, response and servlet context of a
 * web-cabinet action, plus a module configuration loaded on first use. getModuleSetup starts from
 * the server setup. For a positive module id it replaces that setup with the active module_config
 * row, parsed as newline-separated preferences. The result is cached in this instance for the rest
 * of the call.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст выполнения операции действия личного кабинета: запрос и ответ HTTP, соединение, модуль.
 */
public class ActionContext
    extends ServerContext
{
    private static final Logger logger = LogManager.getLogger();

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final ServletContext servletContext;
    private final Object webMode;
    private final Element rootNode;
    private final ActionInfo actionInfo;
    /**
     * Null until the first getModuleSetup call, and set back to null when loading fails so that
     * the next call tries again.
     */
    private ParameterMap moduleSetup;

    public ActionContext( Setup setup, ConnectionSet connectionSet, int moduleId, int userId, HttpServletRequest request,
                          HttpServletResponse response, ServletContext servletContext, Object webMode, Element rootNode,
                          ActionInfo actionInfo )
    {
        super( setup, connectionSet, moduleId, userId );
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
        this.webMode = webMode;
        this.rootNode = rootNode;
        this.actionInfo = actionInfo;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public HttpServletResponse getResponse()
    {
        return response;
    }

    public ServletContext getServletContext()
    {
        return servletContext;
    }

    /**
     * Настройки модуля: активная конфигурация модуля (module_config), для ядра - настройки сервера.
     */
    public ParameterMap getModuleSetup()
    {
        if( moduleSetup == null )
        {
            // Fallback value: for the kernel (module id 0 or less), or for a module without an
            // active config row, the server setup is returned.
            moduleSetup = getSetup();
            if( getModuleId() > 0 )
            {
                // The connection is borrowed from the context and left open; only the statement
                // and the result set are closed here.
                Connection con = getConnection();
                try( PreparedStatement ps = con.prepareStatement( "SELECT config FROM module_config WHERE module_id=? AND active=1" ) )
                {
                    ps.setInt( 1, getModuleId() );
                    try( ResultSet rs = ps.executeQuery() )
                    {
                        // If several rows are active, only the first one returned is used.
                        if( rs.next() )
                        {
                            moduleSetup = new Preferences( rs.getString( 1 ), "\n" );
                        }
                    }
                }
                catch( SQLException e )
                {
                    logger.error( e.getMessage(), e );
                    // Clearing the field before throwing keeps the server-setup fallback from
                    // being cached as if loading had succeeded.
                    moduleSetup = null;
                    throw new IllegalStateException( e );
                }
            }
        }
        return moduleSetup;
    }
}
