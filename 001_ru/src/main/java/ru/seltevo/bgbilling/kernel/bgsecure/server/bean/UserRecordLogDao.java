/*
 * Logs requests that are missing from the action directory to table bgsecure_unreg_request, using
 * the caller's connection. update inserts a row, and on a duplicate key it overwrites only the
 * user, the contract and the last time. searchUnregRequestRecordList reads the rows newest first.
 * When a page is given, it then calls RequestRecordLogDao.foundRows on the same connection to get
 * the total counted by SQL_CALC_FOUND_ROWS, so that call must follow the SELECT. Clearing and
 * single deletes go through RoleDao.execute.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Запросы, не найденные в справочнике действий (bgsecure_unreg_request): один запрос - одна запись
 * с последним вызовом.
 */
public class UserRecordLogDao
    implements AutoCloseable
{
    /**
     * Owned by the caller: close() is empty and never closes it.
     */
    private final Connection con;

    public UserRecordLogDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Записывает запрос или обновляет последний вызов уже записанного.
     */
    public void update( UnregRequestRecord record )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO bgsecure_unreg_request SET module_id=?, action=?, service=?, operation=?,"
                                                          + " user_id=?, contract_id=?, last_time=?"
                                                          + " ON DUPLICATE KEY UPDATE user_id=VALUES(user_id), contract_id=VALUES(contract_id), last_time=VALUES(last_time)" ) )
        {
            ps.setString( 1, record.getModuleId() );
            // A null action, service or operation is written as "", and the search maps empty
            // values back to null, so both null and "" read back as null.
            ps.setString( 2, Objects.toString( record.getAction(), "" ) );
            ps.setString( 3, Objects.toString( record.getService(), "" ) );
            ps.setString( 4, Objects.toString( record.getOperation(), "" ) );
            ps.setInt( 5, record.getUserId() );
            ps.setInt( 6, record.getContractId() );
            // A null last time throws NullPointerException here, before anything is written.
            ps.setTimestamp( 7, new Timestamp( record.getLastTime().getTime() ) );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            // Any SQL failure, including a key conflict outside the ON DUPLICATE clause, reaches
            // the caller as BGException.
            throw new BGException( e );
        }
    }

    /**
     * Записи по последнему вызову, с нового; страница результата (если есть) получает число всех записей.
     */
    public void searchUnregRequestRecordList( SearchResult<UnregRequestRecord> result )
        throws BGException
    {
        Page page = result.getPage();
        List<UnregRequestRecord> list = new ArrayList<>();
        // Without a page, every row is returned. SQL_CALC_FOUND_ROWS lets the total ignore the
        // appended LIMIT.
        try( PreparedStatement ps = con.prepareStatement( "SELECT SQL_CALC_FOUND_ROWS * FROM bgsecure_unreg_request ORDER BY last_time DESC, id DESC"
                                                          + (page != null ? page.sqlLimit() : "") );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                UnregRequestRecord record = new UnregRequestRecord();
                record.setId( rs.getInt( "id" ) );
                record.setModuleId( rs.getString( "module_id" ) );
                // Each text column is read twice: once for the emptiness test and once for the
                // value.
                record.setAction( Utils.notEmptyString( rs.getString( "action" ) ) ? rs.getString( "action" ) : null );
                record.setService( Utils.notEmptyString( rs.getString( "service" ) ) ? rs.getString( "service" ) : null );
                record.setOperation( Utils.notEmptyString( rs.getString( "operation" ) ) ? rs.getString( "operation" ) : null );
                record.setUserId( rs.getInt( "user_id" ) );
                record.setContractId( rs.getInt( "contract_id" ) );
                record.setLastTime( rs.getTimestamp( "last_time" ) );
                list.add( record );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        // Set even when the query finds nothing, so the result then holds an empty list rather
        // than null.
        result.setList( list );
        if( page != null )
        {
            // Must run after the SELECT above on the same connection. With 120 rows and a 20-row
            // page, the list holds 20 rows and the record count is 120.
            page.setRecordCount( RequestRecordLogDao.foundRows( con ) );
        }
    }

    public void clearUnregRequestRecordList()
        throws BGException
    {
        try
        {
            // Removes every row with no condition.
            RoleDao.execute( con, "DELETE FROM bgsecure_unreg_request" );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void deleteUnregRequestRecord( UnregRequestRecord record )
        throws BGException
    {
        try
        {
            // Matches by id only; the other fields of the record are ignored.
            RoleDao.execute( con, "DELETE FROM bgsecure_unreg_request WHERE id=?", record.getId() );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public void close()
    {
    }
}
