/*
 * Appends rows to contract_password_log and reads them back one page at a time for a contract. The
 * search validates the requested sort columns, runs a MySQL SQL_CALC_FOUND_ROWS query and then
 * reads FOUND_ROWS() on the same connection for the total. It writes both the rows and the count
 * into the caller's SearchResult and Page.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Журнал смены паролей договоров (contract_password_log: id, cid, uid, dt).
 */
public class ContractPasswordLogDao
    implements AutoCloseable
{
    /**
     * The connection belongs to the caller: close() below does nothing, so try-with-resources on
     * this DAO leaves the connection open.
     */
    private final Connection con;

    public ContractPasswordLogDao( Connection con )
    {
        this.con = con;
    }

    public void addContractPasswordLogItem( ContractPasswordLogItem item )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_password_log SET cid=?, uid=?, dt=?" ) )
        {
            ps.setInt( 1, item.getContractId() );
            ps.setInt( 2, item.getUserId() );
            // The dt column stores the item's own datetime, converted from Date to Timestamp, not
            // the server time at insert.
            ps.setTimestamp( 3, TimeUtils.convertDateToTimestamp( item.getDatetime() ) );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Страница журнала договора; orders - колонки "имя:ASC|DESC" (dt, id).
     */
    public void searchContractPasswordLogItemByContractId( SearchResult<ContractPasswordLogItem> searchResult, int contractId, List<String> orders )
        throws BGException
    {
        List<String> orderBy = new ArrayList<>();
        // orders must not be null. Each entry is split on ":", and only the names dt and id pass;
        // String.matches requires a whole-string match, so "dtx" is dropped. For example,
        // ["dt:desc", "title:ASC", "id"] yields "ORDER BY dt DESC, id", because any direction
        // other than DESC, ignoring case, means ascending.
        for( String order : orders )
        {
            String[] parts = order.split( ":" );
            if( parts[0].matches( "dt|id" ) )
            {
                orderBy.add( parts[0] + (parts.length > 1 && "DESC".equalsIgnoreCase( parts[1] ) ? " DESC" : "") );
            }
        }
        Page page = searchResult.getPage();
        // An empty orderBy adds no ORDER BY. Without a page, there is no LIMIT and the record
        // count is left untouched.
        String query = "SELECT SQL_CALC_FOUND_ROWS * FROM contract_password_log WHERE cid=?"
            + (orderBy.isEmpty() ? "" : " ORDER BY " + String.join( ", ", orderBy ) ) + (page != null ? page.sqlLimit() : "");
        List<ContractPasswordLogItem> list = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    list.add( ContractPasswordLogItem.builder().setId( rs.getInt( "id" ) ).setContractId( rs.getInt( "cid" ) )
                        .setUserId( rs.getInt( "uid" ) ).setDatetime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "dt" ) ) ).build() );
                }
            }
            if( page != null )
            {
                // FOUND_ROWS() returns the count from the previous SQL_CALC_FOUND_ROWS query on
                // this connection, so it must run right after that query, before any other
                // statement.
                try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT FOUND_ROWS()" ) )
                {
                    // If FOUND_ROWS() returns no row, the count falls back to the number of rows
                    // just read.
                    page.setRecordCount( rs.next() ? rs.getInt( 1 ) : list.size() );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        // The list is stored only after both queries succeed; on an SQLException, searchResult
        // keeps its old list.
        searchResult.setList( list );
    }

    @Override
    public void close()
    {
    }
}
