/*
 * Publishes SOAP endpoints lazily on CXF. On the first request to /<module>/<interface>, it loads
 * the interface, requires it to be a @WebService interface, and creates an endpoint on this
 * servlet's bus. The published path is remembered, so later requests go straight to CXF. Each call
 * passes through ServiceInvoker, which requires a session user and checks the method permission.
 * It then runs the implementation taken from ServerContext inside a fresh context, which is
 * committed on success and always destroyed and popped.
 */
package ru.seltevo.bgbilling.kernel.base.server.servlet;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxws.JAXWSMethodInvoker;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.FaultMode;
import org.apache.cxf.service.invoker.Factory;
import org.apache.cxf.service.invoker.MethodDispatcher;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalAccessException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.security.server.FindAction;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Веб-сервисы (SOAP 1.1 document/literal wrapped): /ws/&lt;код модуля&gt;/&lt;полное имя интерфейса&gt;.
 * Точка доступа публикуется при первом обращении; реализация сервиса создаётся на каждый вызов
 * в контексте вызова (соединение, модуль, пользователь сессии), после успешного вызова транзакция фиксируется.
 * Ошибка сервиса возвращается как SOAP Fault с текстом ошибки.
 */
@WebServlet( name = "WebService", urlPatterns = { "/ws/*" } )
public class WebServiceServlet
    extends CXFNonSpringServlet
{
    private static final Logger logger = LogManager.getLogger();

    // Holds only successfully published paths. A failed publish maps to null, which
    // computeIfAbsent does not store, so the path is tried again on the next request.
    private final Map<String, Boolean> published = new ConcurrentHashMap<>();

    @Override
    protected void invoke( HttpServletRequest request, HttpServletResponse response )
        throws ServletException
    {
        String path = request.getPathInfo();
        if( path != null )
        {
            // ConcurrentHashMap.computeIfAbsent runs the mapping atomically per key, so concurrent
            // first requests to one path do not create two endpoints.
            published.computeIfAbsent( path, p -> publish( p ) ? Boolean.TRUE : null );
        }
        // A request without path info skips publishing and is passed to CXF as it is.
        super.invoke( request, response );
    }

    private Boolean publish( String path )
    {
        // The leading slash is dropped and the path is split at the first slash only, so
        // "/12/com.x.Svc" gives "12" and "com.x.Svc". A path without a second segment is not
        // published, and a non-numeric module part becomes module 0 through parseInt's default.
        String[] parts = path.substring( 1 ).split( "/", 2 );
        if( parts.length < 2 )
        {
            return false;
        }
        try
        {
            Class<?> type = Class.forName( parts[1] );
            if( !type.isInterface() || !type.isAnnotationPresent( WebService.class ) )
            {
                return false;
            }
            JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
            factory.setBus( getBus() );
            // The endpoint's service class is the implementation class from ServerContext, and its
            // address is the full path info that CXF matches against later requests.
            factory.setServiceClass( ServerContext.getServiceImplClass( type ) );
            factory.setAddress( path );
            factory.setInvoker( new ServiceInvoker( type, Utils.parseInt( parts[0], 0 ) ) );
            factory.create();
            logger.info( "Web service " + path );
            return true;
        }
        catch( ClassNotFoundException | BGException e )
        {
            // A missing class or a BGException from getServiceImplClass only logs a warning and
            // leaves the path unpublished. Other runtime exceptions from factory.create propagate
            // out of invoke.
            logger.warn( "Web service not found " + path + ": " + e.getMessage() );
            return false;
        }
    }

    /**
     * Вызов сервиса в контексте сервера: реализация - ServerContext.getService, фиксация после успеха,
     * освобождение контекста (с @PreDestroy реализации) в любом случае.
     */
    private static class ServiceInvoker
        extends JAXWSMethodInvoker
    {
        private final Class<?> type;
        private final int moduleId;

        /**
         * The factory takes the implementation from the thread's current ServerContext, which
         * invoke pushes before calling super.invoke, so create must run inside that window.
         * release does nothing; the instance ends with the context that invoke destroys.
         */
        ServiceInvoker( Class<?> type, int moduleId )
        {
            super( new Factory()
            {
                @Override
                public Object create( Exchange exchange )
                    throws Throwable
                {
                    return ServerContext.get().getService( type, moduleId );
                }

                @Override
                public void release( Exchange exchange, Object object )
                {
                }
            } );
            this.type = type;
            this.moduleId = moduleId;
        }

        @Override
        public Object invoke( Exchange exchange, Object o )
        {
            // The session is looked up with getSession(false), so a call without a session from a
            // prior login finds no user and fails before any context is created.
            HttpServletRequest request = (HttpServletRequest)exchange.getInMessage().get( AbstractHTTPDestination.HTTP_REQUEST );
            User user = ExecuterServlet.getUser( request.getSession( false ) );
            if( user == null )
            {
                throw new Fault( new BGException( "Необходимо войти в систему" ) );
            }
            // The permission is checked before the context is pushed, so a refused call opens no
            // context and runs no service code.
            checkAllow( exchange, o, user.getId() );

            ServerContext context = new ServerContext( Setup.getSetup(), moduleId, user.getId() );
            ThreadContext parent = ServerContext.push( context );
            try
            {
                // super.invoke obtains the implementation through the factory above and calls the
                // target method on it.
                Object result = super.invoke( exchange, o );
                context.commit();
                return result;
            }
            catch( Fault e )
            {
                // Faults are rethrown unchanged. Any other exception is wrapped so CXF returns it
                // as a SOAP fault; in both cases finally still destroys the context.
                throw e;
            }
            catch( Exception e )
            {
                throw new Fault( e );
            }
            finally
            {
                context.destroy();
                ServerContext.pop( context, parent );
            }
        }

        /**
         * Права на метод: он ищется в справочнике действий модуля, затем ядра, как "&lt;интерфейс без пакета&gt;:&lt;метод&gt;";
         * параметры метода передаются по их именам (договор - contractId или cid).
         */
        private void checkAllow( Exchange exchange, Object o, int userId )
        {
            // Arguments are named through @WebParam in parameter order, so a parameter without
            // that annotation is missing from params. The contract id comes from contractId
            // whenever that key exists, even if its value is null, otherwise from cid, and a
            // non-Integer value gives 0. The action is looked up in the module, then in "0"; for
            // example, ContractService.getBalance with module 3 searches "3" then "0". If nothing
            // is found, the module id string is passed along with a null action.
            BindingOperationInfo operationInfo = exchange.getBindingOperationInfo();
            Method method = ((MethodDispatcher)exchange.getService().get( MethodDispatcher.class.getName() )).getMethod( operationInfo );
            Map<String, Object> params = new HashMap<>();
            List<?> args = o instanceof List ? (List<?>)o : List.of();
            Annotation[][] annotations = method.getParameterAnnotations();
            for( int i = 0; i < args.size() && i < annotations.length; i++ )
            {
                for( Annotation annotation : annotations[i] )
                {
                    if( annotation instanceof WebParam )
                    {
                        params.put( ((WebParam)annotation).name(), args.get( i ) );
                    }
                }
            }
            Object cid = params.containsKey( "contractId" ) ? params.get( "contractId" ) : params.get( "cid" );
            String service = type.getSimpleName();
            String mid = String.valueOf( moduleId );
            ModuleAction moduleAction = FindAction.find( moduleId > 0 ? new String[] { mid, "0" } : new String[] { "0" }, service, method.getName(), null );
            try
            {
                PermissionOfRoles.getInstance().checkActionAllow( userId, moduleAction != null ? moduleAction.moduleId : mid, moduleAction, service,
                    method.getName(), cid instanceof Integer ? (Integer)cid : 0, params );
            }
            catch( BGIllegalAccessException e )
            {
                // объявленная ошибка метода (BGException): клиент получает её с текстом
                exchange.getInMessage().put( FaultMode.class, FaultMode.CHECKED_APPLICATION_FAULT );
                throw new Fault( e );
            }
        }
    }
}
