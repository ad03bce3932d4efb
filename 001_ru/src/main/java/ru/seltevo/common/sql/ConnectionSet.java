/*
 * Takes a connection from the Setup pool lazily on the first getConnection and applies the
 * requested auto-commit mode to it. commit and rollback act only when a connection exists and is
 * in manual mode, so they do nothing before first use. close rolls back uncommitted work, closes
 * the connection and clears the field, so a later getConnection fetches a fresh one.
 */
package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Соединение с базой из пула, открываемое при первом обращении.
 */
public class ConnectionSet
    implements AutoCloseable
{
    private final Setup setup;
    private final boolean autoCommit;
    private Connection connection;

    private ConnectionSet( Setup setup, boolean autoCommit )
    {
        this.setup = setup;
        this.autoCommit = autoCommit;
    }

    /**
     * @param autoCommit true - каждый запрос фиксируется сразу; false - фиксация через commit()
     */
    public static ConnectionSet newInstance( Setup setup, boolean autoCommit )
    {
        return new ConnectionSet( setup, autoCommit );
    }

    public Connection getConnection()
    {
        if( connection == null )
        {
            connection = setup.getDBConnectionFromPool();
            try
            {
                connection.setAutoCommit( autoCommit );
            }
            catch( SQLException e )
            {
                // setAutoCommit throws a checked SQLException, which is rethrown unchecked so
                // getConnection needs no throws clause.
                throw new IllegalStateException( e );
            }
        }
        return connection;
    }

    public void commit()
        throws SQLException
    {
        if( connection != null && !connection.getAutoCommit() )
        {
            connection.commit();
        }
    }

    public void rollback()
        throws SQLException
    {
        if( connection != null && !connection.getAutoCommit() )
        {
            connection.rollback();
        }
    }

    @Override
    public void close()
    {
        if( connection != null )
        {
            try
            {
                try
                {
                    // Rolling back first discards work that was never committed, and the inner
                    // finally still closes the connection if the rollback fails.
                    rollback();
                }
                finally
                {
                    connection.close();
                }
            }
            catch( SQLException e )
            {
                // соединение уже закрыто
            }
            connection = null;
        }
    }
}
