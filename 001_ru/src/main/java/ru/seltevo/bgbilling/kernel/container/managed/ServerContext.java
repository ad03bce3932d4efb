/*
 * Per-thread server context holding setup, the connection set, the module and the user. push and
 * pop swap the thread's current context. getService builds a service implementation by a naming
 * rule. While doing so it makes a context for the target module current, so injection and
 * @PostConstruct see it, and records the instance for @PreDestroy. Contexts for other modules
 * share the connection set, the event queue and the service list with their creator by reference.
 * commit commits the shared connection set and then publishes the queued events. destroy runs
 * @PreDestroy on the recorded services, clears the lists and closes the connection set.
 */
package ru.seltevo.bgbilling.kernel.container.managed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Контекст выполнения на сервере: параметры, соединение, модуль и пользователь.
 * События publishAfterCommit публикуются после фиксации транзакции.
 */
public class ServerContext
    extends ThreadContext
{
    private static final Logger logger = LogManager.getLogger();

    private final Setup setup;
    private final ConnectionSet connectionSet;
    private final int moduleId;
    private final int userId;

    /**
     * Shared by reference with child contexts made in getService, so events queued there are
     * published by this context's commit.
     */
    private final List<Event> afterCommitEvents;
    private final List<Object> services;

    public ServerContext( Setup setup, ConnectionSet connectionSet, int moduleId, int userId )
    {
        this( setup, connectionSet, moduleId, userId, new ArrayList<>(), new ArrayList<>() );
    }

    /**
     * Контекст другого модуля в той же транзакции: события и сервисы - общие с родительским.
     */
    private ServerContext( Setup setup, ConnectionSet connectionSet, int moduleId, int userId, List<Event> afterCommitEvents, List<Object> services )
    {
        this.setup = setup;
        this.connectionSet = connectionSet;
        this.moduleId = moduleId;
        this.userId = userId;
        this.afterCommitEvents = afterCommitEvents;
        this.services = services;
    }

    public ServerContext( Setup setup, int moduleId, int userId )
    {
        // Creates its own connection set, which destroy() closes.
        this( setup, ConnectionSet.newInstance( setup, false ), moduleId, userId );
    }

    /**
     * Текущий контекст потока, если это контекст сервера.
     */
    public static ServerContext get()
    {
        ThreadContext context = ThreadContext.get();
        // Null when no context is set or the current one is not a ServerContext.
        return context instanceof ServerContext ? (ServerContext)context : null;
    }

    /**
     * Сделать контекст текущим; возвращает прежний.
     */
    public static ThreadContext push( ServerContext context )
    {
        // parent may be null when nothing was current; pop then restores null.
        ThreadContext parent = ThreadContext.get();
        ThreadContext.set( context );
        return parent;
    }

    public static void pop( ServerContext context, ThreadContext parent )
    {
        // Restores the previous context.
        ThreadContext.set( parent );
    }

    public Setup getSetup()
    {
        return setup;
    }

    public ConnectionSet getConnectionSet()
    {
        return connectionSet;
    }

    public Connection getConnection()
    {
        return connectionSet.getConnection();
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public int getUserId()
    {
        return userId;
    }

    /**
     * Справочник модуля по классу элемента на соединении этого контекста.
     */
    public <B extends Id> Directory<B> getDirectory( Class<B> type, int moduleId )
        throws BGException
    {
        // Uses this context's connection, so the directory works inside the same transaction.
        return ServerDirectoryFactory.getDirectory( type, moduleId, getConnection() );
    }

    /**
     * Новая реализация веб-сервиса для модуля, на соединении и от пользователя этого контекста:
     * &lt;пакет&gt;.common[.service].XService - &lt;пакет&gt;.server[.service].XServiceImpl.
     * После создания вызывается её @PostConstruct, при destroy() контекста - @PreDestroy.
     */
    public <T> T getService( Class<T> type, int moduleId )
        throws BGException
    {
        // Reuses this context for its own module; any other module gets a child sharing the
        // connection set, queued events and services.
        ServerContext serviceContext = moduleId == this.moduleId ? this : new ServerContext( setup, connectionSet, moduleId, userId, afterCommitEvents, services );
        // While this context is current, the constructor, nested getService calls and
        // @PostConstruct see it through ServerContext.get().
        ThreadContext parent = push( serviceContext );
        try
        {
            Object service = getServiceImplClass( type ).getConstructor().newInstance();
            // Recorded before injection and @PostConstruct, so destroy() calls @PreDestroy even if
            // those steps fail.
            services.add( service );
            injectResources( service, moduleId );
            invokeAnnotated( service, PostConstruct.class );
            // A class that does not implement type fails here with ClassCastException, reported as
            // BGException.
            return type.cast( service );
        }
        catch( ReflectiveOperationException | ClassCastException e )
        {
            throw new BGException( "Не найдена реализация сервиса " + type.getName(), e );
        }
        finally
        {
            // Restores the caller's context even when construction fails.
            pop( serviceContext, parent );
        }
    }

    /**
     * Класс реализации веб-сервиса: последний ".common." имени интерфейса заменяется на ".server.", к имени добавляется Impl.
     */
    public static Class<?> getServiceImplClass( Class<?> type )
        throws BGException
    {
        String name = type.getName();
        // For ru.seltevo.bgbilling.kernel.config.common.service.ConfigService, the prefix up to
        // ".common." becomes "...config" and the rest is "service.ConfigService", giving
        // ...config.server.service.ConfigServiceImpl.
        int index = name.lastIndexOf( ".common." );
        try
        {
            if( index < 0 )
            {
                // A name without ".common." ends in the same BGException as a missing class.
                throw new ClassNotFoundException( name );
            }
            return Class.forName( name.substring( 0, index ) + ".server." + name.substring( index + ".common.".length() ) + "Impl" );
        }
        catch( ClassNotFoundException e )
        {
            throw new BGException( "Не найдена реализация сервиса " + name, e );
        }
    }

    private static void invokeAnnotated( Object object, Class<? extends java.lang.annotation.Annotation> annotation )
        throws BGException
    {
        // a method overridden with the annotation kept runs once, as the override
        Set<String> overridden = new HashSet<>();
        // Walks from the concrete class up to, but excluding, Object, so subclass methods are seen
        // before superclass ones.
        for( Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass() )
        {
            for( Method method : type.getDeclaredMethods() )
            {
                // Private methods always run, one per class. Non-private ones are matched by name
                // only, so only the first annotated method of a name runs. invoke dispatches
                // virtually, so an annotated superclass method whose override has no annotation
                // runs the override's body.
                if( method.isAnnotationPresent( annotation ) && method.getParameterCount() == 0
                    && (Modifier.isPrivate( method.getModifiers() ) || overridden.add( method.getName() )) )
                {
                    try
                    {
                        method.setAccessible( true );
                        method.invoke( object );
                    }
                    catch( InvocationTargetException e )
                    {
                        // Unwraps the method's own exception; a BGException passes through
                        // unchanged.
                        throw e.getCause() instanceof BGException ? (BGException)e.getCause() : new BGException( e.getCause() );
                    }
                    catch( IllegalAccessException e )
                    {
                        throw new BGException( e );
                    }
                }
            }
        }
    }

    public void publishAfterCommit( Event event )
    {
        afterCommitEvents.add( event );
    }

    @Override
    public void commit()
        throws Exception
    {
        connectionSet.commit();
        // The queue is copied and cleared before publishing, so events queued during publishing
        // wait for the next commit. If the commit throws, the queue is kept.
        List<Event> events = new ArrayList<>( afterCommitEvents );
        afterCommitEvents.clear();
        for( Event event : events )
        {
            // An exception here stops the loop, and the rest of this batch is not published again,
            // since the queue is already cleared.
            EventProcessor.getInstance().publish( event );
        }
    }

    @Override
    public void destroy()
    {
        // Runs in creation order. A failure is logged, and the remaining services still get
        // @PreDestroy.
        for( Object service : services )
        {
            try
            {
                invokeAnnotated( service, PreDestroy.class );
            }
            catch( BGException e )
            {
                logger.error( e.getMessage(), e );
            }
        }
        services.clear();
        afterCommitEvents.clear();
        // Closes the shared connection set, which child contexts use too.
        connectionSet.close();
    }

    /**
     * Контекст становится текущим для потока, в котором он создан для работы (задачи пула).
     */
    @Override
    public void init()
    {
        ThreadContext.set( this );
    }

    /**
     * Поля @Resource реализации с типом веб-сервиса получают его реализацию (того же модуля).
     */
    private void injectResources( Object service, int moduleId )
        throws BGException
    {
        for( Class<?> type = service.getClass(); type != Object.class; type = type.getSuperclass() )
        {
            for( java.lang.reflect.Field field : type.getDeclaredFields() )
            {
                // Only interface-typed fields are filled; other @Resource fields are left
                // untouched.
                if( field.isAnnotationPresent( jakarta.annotation.Resource.class ) && field.getType().isInterface() )
                {
                    try
                    {
                        field.setAccessible( true );
                        // Recurses through getService with the same module, so injected services
                        // share this context's transaction.
                        field.set( service, getService( field.getType(), moduleId ) );
                    }
                    catch( IllegalAccessException e )
                    {
                        throw new BGException( e );
                    }
                }
            }
        }
    }
}
