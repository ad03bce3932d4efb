/*
 * Base class for web-service implementations. Each instance is bound at construction to the
 * ServerContext returned by ServerContext.get(), and the user id, module id and setup are copied
 * from it into final fields. The connection and connection set are fetched from the context on
 * each call rather than stored.
 */
package ru.seltevo.bgbilling.kernel.container.service.server;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Реализация веб-сервиса. Создаётся на каждый вызов внутри контекста вызова (ServerContext.getService)
 * и берёт из него параметры, соединение, модуль и пользователя.
 */
public abstract class AbstractService
{
    protected final ServerContext context;
    protected final int userId;
    protected final int moduleId;
    protected final Setup setup;

    protected AbstractService()
    {
        context = ServerContext.get();
        // Creating a service without a current context fails at once, so subclass code never runs
        // with a null context.
        if( context == null )
        {
            throw new IllegalStateException( "Сервис создаётся вне контекста сервера" );
        }
        userId = context.getUserId();
        moduleId = context.getModuleId();
        setup = context.getSetup();
    }

    protected Connection getConnection()
    {
        return context.getConnection();
    }

    protected Setup getSetup()
    {
        return setup;
    }

    protected ConnectionSet getConnectionSet()
    {
        return context.getConnectionSet();
    }
}
