/*
 * Loads and saves recordings of user actions, using a connection owned by the caller. The search
 * reads every recording, newest id first, attaches the action rows by log id, and stores the list
 * into the SearchResult passed in. update writes the recording row and then rewrites all of its
 * actions. delete removes the actions before the recording row. Statements run through the static
 * helpers in RoleDao. A static foundRows helper reads MySQL FOUND_ROWS() on a given connection.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.common.model.SearchResult;

/**
 * Записи действий пользователей (bgsecure_record_log) и записанные действия (bgsecure_record_action).
 */
public class RequestRecordLogDao
    implements AutoCloseable
{
    private final Connection con;

    public RequestRecordLogDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Все записи с их действиями, с последней.
     */
    public void searchRequestRecordLogList( SearchResult<RequestRecordLog> result )
        throws BGException
    {
        // The result is not returned. Only the list of the given SearchResult is set, and its
        // other fields stay untouched. The LinkedHashMap keeps the descending id order.
        Map<Integer, RequestRecordLog> logs = new LinkedHashMap<>();
        try( Statement st = con.createStatement() )
        {
            try( ResultSet rs = st.executeQuery( "SELECT id, title, user_id, start_time, end_time FROM bgsecure_record_log ORDER BY id DESC" ) )
            {
                while( rs.next() )
                {
                    RequestRecordLog log = new RequestRecordLog();
                    log.setId( rs.getInt( 1 ) );
                    log.setTitle( rs.getString( 2 ) );
                    log.setUserId( rs.getInt( 3 ) );
                    log.setStartRecordingTime( rs.getTimestamp( 4 ) );
                    // getTimestamp returns null for an SQL NULL, so the end time of a recording
                    // that was never stopped stays null.
                    log.setEndRecordingTime( rs.getTimestamp( 5 ) );
                    logs.put( log.getId(), log );
                }
            }
            try( ResultSet rs = st.executeQuery( "SELECT log_id, module_id, action_id, description, service, operation FROM bgsecure_record_action" ) )
            {
                while( rs.next() )
                {
                    // Action rows whose log_id matches no recording are dropped.
                    RequestRecordLog log = logs.get( rs.getInt( 1 ) );
                    if( log != null )
                    {
                        RecordAction action = new RecordAction();
                        action.setModuleId( rs.getString( 2 ) );
                        action.setActionId( rs.getInt( 3 ) );
                        action.setDescription( rs.getString( 4 ) );
                        action.setService( rs.getString( 5 ) );
                        action.setOperation( rs.getString( 6 ) );
                        log.getActions().add( action );
                    }
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        result.setList( new ArrayList<>( logs.values() ) );
    }

    /**
     * Новая (id=0) или изменённая запись вместе с её действиями; новая запись получает код.
     */
    public void update( RequestRecordLog log )
        throws BGException
    {
        // Any id of zero or below makes an INSERT; the new key is then written back into the log.
        boolean isNew = log.getId() <= 0;
        try
        {
            try( PreparedStatement ps = con.prepareStatement( (isNew ? "INSERT INTO bgsecure_record_log SET " : "UPDATE bgsecure_record_log SET ")
                                                              + "title=?, user_id=?, start_time=?, end_time=?" + (isNew ? "" : " WHERE id=?"),
                                                              Statement.RETURN_GENERATED_KEYS ) )
            {
                ps.setString( 1, log.getTitle() );
                ps.setInt( 2, log.getUserId() );
                // The start time must be set, because getTime is called on it directly. A null end
                // time is stored as SQL NULL.
                ps.setTimestamp( 3, new Timestamp( log.getStartRecordingTime().getTime() ) );
                ps.setTimestamp( 4, log.getEndRecordingTime() != null ? new Timestamp( log.getEndRecordingTime().getTime() ) : null );
                if( !isNew )
                {
                    ps.setInt( 5, log.getId() );
                }
                ps.executeUpdate();
                if( isNew )
                {
                    log.setId( RoleDao.generatedId( ps ) );
                }
            }
            // Old action rows are deleted before the current ones are inserted. If getActions() is
            // null, the recording is left with no actions at all.
            RoleDao.execute( con, "DELETE FROM bgsecure_record_action WHERE log_id=?", log.getId() );
            if( log.getActions() != null )
            {
                for( RecordAction action : log.getActions() )
                {
                    // One INSERT runs per action. nvl turns a null description, service or
                    // operation into an empty string; the module id and action id are passed as
                    // they are.
                    RoleDao.execute( con, "INSERT INTO bgsecure_record_action SET log_id=?, module_id=?, action_id=?, description=?, service=?, operation=?",
                        log.getId(), action.getModuleId(), action.getActionId(), nvl( action.getDescription() ), nvl( action.getService() ),
                        nvl( action.getOperation() ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void delete( int id )
        throws BGException
    {
        try
        {
            // Actions go before their recording, so none are left with a log_id that no longer
            // exists.
            RoleDao.execute( con, "DELETE FROM bgsecure_record_action WHERE log_id=?", id );
            RoleDao.execute( con, "DELETE FROM bgsecure_record_log WHERE id=?", id );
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

    private static String nvl( String value )
    {
        // For example, null becomes "" and "x" stays "x".
        return value != null ? value : "";
    }

    /**
     * Число строк последнего запроса с SQL_CALC_FOUND_ROWS без LIMIT.
     */
    static int foundRows( Connection con )
        throws BGException
    {
        // FOUND_ROWS() is kept per connection, so this must run on the same connection as the
        // counted query. It returns 0 when no row comes back.
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT FOUND_ROWS()" ) )
        {
            return rs.next() ? rs.getInt( 1 ) : 0;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
