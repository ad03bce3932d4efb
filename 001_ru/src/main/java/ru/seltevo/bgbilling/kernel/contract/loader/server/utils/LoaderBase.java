/*
 * Base for loader utilities that are built with a no-argument constructor during a web-service
 * call. At construction it captures the current ServerContext together with its connection and
 * settings. Subclasses reach other services through that same context and share its connection.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Основа утилит загрузчика: утилита создаётся без параметров внутри вызова веб-сервиса и берёт из его контекста соединение и настройки.
 */
public abstract class LoaderBase
{
    protected final ServerContext context;
    protected final Connection con;
    protected final Setup setup;

    protected LoaderBase()
    {
        // Must run on a thread inside a server call. Otherwise the context is null and
        // construction fails with IllegalStateException.
        context = ServerContext.get();
        if( context == null )
        {
            throw new IllegalStateException( "Утилита загрузчика создаётся вне контекста сервера" );
        }
        con = context.getConnection();
        setup = context.getSetup();
    }

    protected ContractService getContractService()
        throws BGException
    {
        // Both service getters pass 0 as the second argument, and any BGException from the context
        // propagates.
        return context.getService( ContractService.class, 0 );
    }

    protected ContractParameterService getContractParameterService()
        throws BGException
    {
        return context.getService( ContractParameterService.class, 0 );
    }

    /**
     * Удаляет значения параметра у всех договоров.
     */
    protected void deleteParameter( int parameterId )
        throws BGException
    {
        new ContractParameterManager( con ).deleteParam( parameterId );
    }
}
