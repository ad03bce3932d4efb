/*
 * Static helpers shared by the server. They provide the home directory used for the lib/client and
 * data/keystore paths, quiet close and conditional commit of JDBC connections, and uptime text.
 * They also do MySQL LAST_INSERT_ID and FOUND_ROWS lookups, a table existence check and a check
 * that a period's start is not after its end.
 */
package ru.seltevo.bgbilling.server.util;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;

/**
 * Утилиты сервера.
 */
public class ServerUtils
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Домашний каталог сервера: свойство server.home или рабочий каталог.
     */
    public static String getServerHome()
    {
        // The path is made absolute and normalized, so a server.home of a/../b resolves to the b
        // directory under the working directory.
        return new File( System.getProperty( "server.home", "." ) ).getAbsoluteFile().toPath().normalize().toString();
    }

    public static void closeConnection( Connection con )
    {
        if( con != null )
        {
            try
            {
                con.close();
            }
            catch( SQLException e )
            {
                // Close errors are only logged, so cleanup code can call this without a try block
                // of its own.
                logger.error( e.getMessage(), e );
            }
        }
    }

    public static void commitConnection( Connection con )
        throws BGException
    {
        try
        {
            // Connections in auto-commit mode, as the Setup pool hands them out, are skipped
            // because each statement has already been committed.
            if( con != null && !con.getAutoCommit() )
            {
                con.commit();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public static String uptimeStatus( Date startTime )
    {
        long seconds = (System.currentTimeMillis() - startTime.getTime()) / 1000;
        // Example: 90061 seconds since the start gives 1 d 01:01:01. %tF and %<tT print the date
        // and time of the same startTime argument.
        return String.format( "Uptime: %d d %02d:%02d:%02d (started %tF %<tT)", seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60,
                              seconds % 60, startTime );
    }

    /**
     * Код, созданный последним INSERT этого соединения.
     */
    public static int lastInsertId( Connection con )
        throws SQLException
    {
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT LAST_INSERT_ID()" ) )
        {
            // LAST_INSERT_ID is kept per connection, so this must run on the connection that did
            // the INSERT. The result is -1 if no row comes back.
            return rs.next() ? rs.getInt( 1 ) : -1;
        }
    }

    /**
     * Код, созданный последним INSERT соединения этого запроса.
     */
    public static int lastInsertId( Statement ps )
        throws SQLException
    {
        return lastInsertId( ps.getConnection() );
    }

    /**
     * Число строк последнего SELECT SQL_CALC_FOUND_ROWS без учёта LIMIT.
     */
    public static int foundRows( Connection con )
        throws SQLException
    {
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT FOUND_ROWS()" ) )
        {
            // FOUND_ROWS refers to the previous statement on the same connection, so call this
            // right after the SQL_CALC_FOUND_ROWS query.
            return rs.next() ? rs.getInt( 1 ) : 0;
        }
    }

    /**
     * Есть ли таблица в текущей базе.
     */
    public static boolean tableExists( Connection con, String tableName )
        throws SQLException
    {
        // The name is passed as a JDBC name pattern, so _ and % act as wildcards. The search is
        // limited to the connection's catalog and to plain tables.
        try( ResultSet rs = con.getMetaData().getTables( con.getCatalog(), null, tableName, new String[] { "TABLE" } ) )
        {
            return rs.next();
        }
    }

    /**
     * Начало периода не позже его конца (null - граница открыта).
     */
    public static void checkPeriod( Date dateFrom, Date dateTo )
        throws BGMessageException
    {
        // A null bound means an open end, so the check runs only when both ends are set.
        if( dateFrom != null && dateTo != null && TimeUtils.dateBefore( dateTo, dateFrom ) )
        {
            throw new BGMessageException( "Начало периода позже его окончания." );
        }
    }
}
