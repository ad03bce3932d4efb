/*
 * Reads one module's per-contract settings from a table named by the subclass, with each row keyed
 * by contract id, module id and key. Every query runs on the connection passed in and filters on
 * the fixed moduleId. close() does nothing, so the connection stays with whoever opened it. JDBC
 * errors are wrapped in BGException. search joins to the contract table for the title and pages
 * the rows.
 */
package ru.seltevo.bgbilling.kernel.contract.config.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Настройки договоров одного модуля: строки (cid, mid, key, value) таблицы table.
 */
public abstract class AbstractContractConfig
    implements AutoCloseable
{
    /**
     * The table name is concatenated into each SQL string rather than bound as a parameter, so it
     * must be a plain table name.
     */
    protected final String table;
    protected final Connection con;
    protected final int moduleId;

    protected AbstractContractConfig( String table, Connection con, int moduleId )
    {
        this.table = table;
        this.con = con;
        this.moduleId = moduleId;
    }

    /**
     * Значение ключа договора или null.
     */
    public String get( int contractId, String key )
        throws BGException
    {
        // KEY is reserved in MySQL, hence the backquotes. If several rows match, only the first
        // one read is returned, and no match gives null.
        try( PreparedStatement ps = con.prepareStatement( "SELECT value FROM " + table + " WHERE cid=? AND mid=? AND `key`=?" ) )
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, moduleId );
            ps.setString( 3, key );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? rs.getString( 1 ) : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Ключи, заданные хотя бы одному договору.
     */
    public List<String> getKeyList()
        throws BGException
    {
        List<String> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT DISTINCT `key` FROM " + table + " WHERE mid=? ORDER BY `key`" ) )
        {
            ps.setInt( 1, moduleId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( rs.getString( 1 ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * Страница настроек договоров с номером, содержащим contractTitle, по ключам keys (пусто - все).
     *
     * @param sort - колонки "contractTitle", "key", "value", с " desc" - по убыванию
     */
    public SearchResult<ContractModuleConfig> search( String contractTitle, String[] keys, String[] sort, Page page )
        throws BGException
    {
        List<Object> params = new ArrayList<>();
        // SQL_CALC_FOUND_ROWS makes MySQL count all matching rows as if there were no LIMIT.
        // Settings whose cid has no contract row are dropped by the INNER JOIN.
        StringBuilder query = new StringBuilder( "SELECT SQL_CALC_FOUND_ROWS c.title, m.`key`, m.value FROM " ).append( table )
            .append( " AS m INNER JOIN contract AS c ON c.id=m.cid WHERE m.mid=?" );
        params.add( moduleId );
        // A blank title adds no filter. Otherwise the trimmed text matches anywhere in the title,
        // and any % or _ in it act as LIKE wildcards.
        if( Utils.notBlankString( contractTitle ) )
        {
            query.append( " AND c.title LIKE ?" );
            params.add( "%" + contractTitle.trim() + "%" );
        }
        if( keys != null && keys.length > 0 )
        {
            // Adds one placeholder per key: for 3 keys this appends IN (?,?,?). An empty or null
            // array adds no key filter.
            query.append( " AND m.`key` IN (" ).append( "?,".repeat( keys.length - 1 ) ).append( "?)" );
            params.addAll( List.of( keys ) );
        }
        List<String> order = new ArrayList<>();
        for( String item : sort != null ? sort : new String[0] )
        {
            // Each item is a column name, optionally followed by a direction. For example, "value
            // desc" becomes m.value DESC and "key asc" becomes m.`key`. Unknown names and blank
            // items are skipped, so only the three mapped columns reach ORDER BY.
            String[] parts = item.trim().split( "\\s+" );
            String column = switch( parts[0] )
            {
                case "contractTitle" -> "c.title";
                case "key" -> "m.`key`";
                case "value" -> "m.value";
                default -> null;
            };
            if( column != null )
            {
                order.add( column + (parts.length > 1 && "desc".equalsIgnoreCase( parts[1] ) ? " DESC" : "") );
            }
        }
        // Title and then key are always appended as tie-breakers, so rows keep a stable order
        // across pages even with no sort given.
        order.add( "c.title" );
        order.add( "m.`key`" );
        query.append( " ORDER BY " ).append( String.join( ", ", order ) );
        // A null page is replaced by a default Page, and the total record count is written into
        // that same object.
        Page resultPage = page != null ? page : new Page();
        query.append( resultPage.sqlLimit() );

        SearchResult<ContractModuleConfig> result = new SearchResult<>( null, resultPage );
        try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
        {
            for( int i = 0; i < params.size(); i++ )
            {
                ps.setObject( i + 1, params.get( i ) );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.getList().add( new ContractModuleConfig( rs.getString( 1 ), rs.getString( 2 ), rs.getString( 3 ) ) );
                }
            }
            // Runs right after the query on the same connection, so the found-rows total belongs
            // to this search.
            resultPage.setRecordCount( ServerUtils.foundRows( con ) );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    @Override
    public void close()
    {
    }
}
