/*
 * Reads script log rows from the table named at construction: titleList returns the distinct
 * titles, and list returns one page of entries, newest first, with the page's total count filled
 * in. Both build their filter with where, which appends a condition and its bind value for each
 * criterion given. prepare then binds those values in the same order. The connection is supplied
 * by the caller and stays with it.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Логи скриптов: глобальных (global_script_log) и скриптов договоров (contract_script_log, cid -1 - всех договоров).
 */
public class ScriptLogDao
    implements AutoCloseable
{
    private final Connection con;
    private final String table;
    /**
     * Above zero it restricts rows to that cid; zero or any negative value adds no cid condition,
     * so rows of every contract are read.
     */
    private final int contractId;

    public ScriptLogDao( Connection con, String table, int contractId )
    {
        this.con = con;
        this.table = table;
        this.contractId = contractId;
    }

    /**
     * Returns the WHERE clause and fills params in step with its placeholders. The leading 1=1
     * lets every condition start with AND even when none was added before it. A null period, null
     * dates or a null title each drop their condition.
     */
    private String where( Period period, String title, List<Object> params )
    {
        StringBuilder where = new StringBuilder( " WHERE 1=1" );
        if( contractId > 0 )
        {
            where.append( " AND cid=?" );
            params.add( contractId );
        }
        if( period != null && period.getDateFrom() != null )
        {
            where.append( " AND dt>=?" );
            params.add( TimeUtils.convertDateToSqlDate( period.getDateFrom() ) );
        }
        if( period != null && period.getDateTo() != null )
        {
            where.append( " AND dt<?" );
            // The upper bound is the day after dateTo and is exclusive, so the whole last day
            // counts: a period ending on day D matches any dt before the midnight that starts D+1,
            // including times late on D.
            params.add( TimeUtils.convertDateToSqlDate( TimeUtils.addDays( period.getDateTo(), 1 ) ) );
        }
        if( title != null )
        {
            where.append( " AND title=?" );
            params.add( title );
        }
        return where.toString();
    }

    public List<String> titleList( Period period )
        throws BGException
    {
        List<Object> params = new ArrayList<>();
        List<String> result = new ArrayList<>();
        try( PreparedStatement ps = prepare( "SELECT DISTINCT title FROM " + table + where( period, null, params ) + " ORDER BY title", params );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.add( rs.getString( 1 ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * Записи страницы page (в ней - общее число записей), новые первыми.
     */
    public List<GlobalScriptLog> list( Period period, String title, Page page )
        throws BGException
    {
        List<Object> params = new ArrayList<>();
        List<GlobalScriptLog> result = new ArrayList<>();
        // SQL_CALC_FOUND_ROWS makes MySQL count all rows matching the filter while ignoring the
        // limit, so the total can be read back afterwards.
        try( PreparedStatement ps = prepare( "SELECT SQL_CALC_FOUND_ROWS dt, title, data FROM " + table + where( period, title, params ) + " ORDER BY dt DESC"
            + page.sqlLimit(), params ); ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                GlobalScriptLog log = new GlobalScriptLog();
                log.setDate( rs.getTimestamp( 1 ) );
                log.setTitle( rs.getString( 2 ) );
                log.setData( rs.getString( 3 ) );
                result.add( log );
            }
            // The count is read on the same connection, so no other statement may run on con
            // between the query and this call.
            page.setRecordCount( ServerUtils.foundRows( con ) );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    private PreparedStatement prepare( String query, List<Object> params )
        throws SQLException
    {
        PreparedStatement ps = con.prepareStatement( query );
        // JDBC parameter indexes start at 1, hence i + 1; the order of params must match the
        // placeholder order built by where.
        for( int i = 0; i < params.size(); i++ )
        {
            ps.setObject( i + 1, params.get( i ) );
        }
        return ps;
    }

    @Override
    public void close()
    {
    }
}
