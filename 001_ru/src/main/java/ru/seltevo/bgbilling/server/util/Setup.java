/*
 * Holds the server settings loaded by the parent class and a HikariCP connection pool built from
 * them. One instance is published through setSetup and read everywhere through getSetup. Code gets
 * either a pooled connection that it must close itself, or, through getDBConnection, the current
 * ServerContext connection. Setup also keeps one lazily created config object per module and
 * config class, and reports the pool state for diagnostics.
 */
package ru.seltevo.bgbilling.server.util;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.naming.NamingContext;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.common.ParameterMap;

/**
 * Параметры сервера и пул соединений с базой данных.
 * Ключи базы: db.url, db.user, db.pswd, db.pool.max.
 */
public class Setup
    extends DefaultServerSetup
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Null until setSetup is called; volatile so that other threads see the published instance.
     */
    private static volatile Setup setup;

    /**
     * Created once per process with an empty environment, independent of any Setup instance.
     */
    private static final Context environment = new NamingContext( new Hashtable<>(), "env" );

    private final HikariDataSource dataSource;

    public Setup( String name )
    {
        super( name );

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl( get( "db.url" ) );
        config.setUsername( get( "db.user" ) );
        config.setPassword( get( "db.pswd" ) );
        config.setMaximumPoolSize( getInt( "db.pool.max", 20 ) );
        // New pool connections have auto-commit on, so ServerUtils.commitConnection does nothing
        // unless a caller turns it off.
        config.setAutoCommit( true );
        config.setPoolName( "bgbilling" );
        config.setRegisterMbeans( true );
        // Each Setup instance builds its own pool here, with at most db.pool.max connections, 20
        // by default.
        dataSource = new HikariDataSource( config );
    }

    public static Setup getSetup()
    {
        return setup;
    }

    public static void setSetup( Setup setup )
    {
        Setup.setup = setup;
    }

    /**
     * Общий JNDI-контекст процесса.
     */
    public static Context getEnvironment()
    {
        return environment;
    }

    /**
     * Соединение из пула, закрывается вызывающим.
     */
    public Connection getDBConnectionFromPool()
    {
        try
        {
            return dataSource.getConnection();
        }
        catch( SQLException e )
        {
            logger.error( e.getMessage(), e );
            // Pool failures are logged and rethrown unchecked, so callers get no SQLException from
            // this method.
            throw new IllegalStateException( e.getMessage(), e );
        }
    }

    /**
     * Соединение контекста выполнения потока (его закрывает контекст), без контекста - из пула.
     */
    public Connection getDBConnection()
    {
        ServerContext context = ServerContext.get();
        // Without a context, the caller gets a pool connection and must close it.
        return context != null ? context.getConnection() : getDBConnectionFromPool();
    }

    public String getPoolStatus()
    {
        HikariPoolMXBean pool = dataSource.getHikariPoolMXBean();
        return "Pool: active " + pool.getActiveConnections() + ", idle " + pool.getIdleConnections()
            + ", total " + pool.getTotalConnections() + ", waiting " + pool.getThreadsAwaitingConnection();
    }

    /**
     * Стеки потоков, работающих с базой; с db.trace=1 - все стеки потоков.
     */
    public String getPoolStackTrace()
    {
        StringBuilder result = new StringBuilder( getPoolStatus() );
        // Unless db.trace is above 0, only the pool status line is returned.
        if( getInt( "db.trace", 0 ) > 0 )
        {
            for( Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet() )
            {
                result.append( "\n" ).append( e.getKey().getName() );
                for( StackTraceElement element : e.getValue() )
                {
                    result.append( "\n\tat " ).append( element );
                }
            }
        }
        return result.toString();
    }

    /**
     * Keyed by mid and class name, for example 3:MyConfig. ConcurrentHashMap.computeIfAbsent runs
     * the creation at most once per key.
     */
    private final Map<String, Object> configs = new ConcurrentHashMap<>();

    /**
     * Разобранные настройки модуля mid класса type (наследник seltevo.billing.server.util.Config), создаются один раз.
     */
    public <T> T getConfig( int mid, Class<T> type )
    {
        return type.cast( configs.computeIfAbsent( mid + ":" + type.getName(), key -> {
            try
            {
                Constructor<T> constructor = type.getDeclaredConstructor( int.class, ParameterMap.class, Setup.class );
                constructor.setAccessible( true );
                // The constructor must take (int, ParameterMap, Setup); this object is passed as
                // both the settings and the setup. setAccessible allows a non-public constructor.
                // If creation fails, nothing is cached and the next call tries again.
                return constructor.newInstance( mid, this, this );
            }
            catch( ReflectiveOperationException e )
            {
                throw new IllegalStateException( "Не создать настройки " + type.getName(), e );
            }
        } ) );
    }
}
