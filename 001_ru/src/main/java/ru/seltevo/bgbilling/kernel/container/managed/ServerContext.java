package ru.seltevo.bgbilling.kernel.container.managed;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.Setup;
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

    private final List<Event> afterCommitEvents = new ArrayList<>();

    public ServerContext( Setup setup, ConnectionSet connectionSet, int moduleId, int userId )
    {
        this.setup = setup;
        this.connectionSet = connectionSet;
        this.moduleId = moduleId;
        this.userId = userId;
    }

    public ServerContext( Setup setup, int moduleId, int userId )
    {
        this( setup, ConnectionSet.newInstance( setup, false ), moduleId, userId );
    }

    /**
     * Текущий контекст потока, если это контекст сервера.
     */
    public static ServerContext get()
    {
        ThreadContext context = ThreadContext.get();
        return context instanceof ServerContext ? (ServerContext)context : null;
    }

    /**
     * Сделать контекст текущим; возвращает прежний.
     */
    public static ThreadContext push( ServerContext context )
    {
        ThreadContext parent = ThreadContext.get();
        ThreadContext.set( context );
        return parent;
    }

    public static void pop( ServerContext context, ThreadContext parent )
    {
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

    public void publishAfterCommit( Event event )
    {
        afterCommitEvents.add( event );
    }

    @Override
    public void commit()
        throws Exception
    {
        connectionSet.commit();
        List<Event> events = new ArrayList<>( afterCommitEvents );
        afterCommitEvents.clear();
        for( Event event : events )
        {
            EventProcessor.getInstance().publish( event );
        }
    }

    @Override
    public void destroy()
    {
        afterCommitEvents.clear();
        connectionSet.close();
    }
}
