/*
 * Rewrites a contract's status periods so that a new period takes over its dates. changeStatus
 * reads the existing rows through getStatusList and handles each one that overlaps: it trims,
 * splits or deletes the row using the private update and insert helpers. It then inserts the new
 * row, logs it, and sets the contract's status when the new period covers today. Events for each
 * row change are gathered in a list. They are published only after all the SQL succeeds, either
 * after commit through ServerContext or directly.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedTopicEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusModifiedEvent;
import ru.seltevo.common.TimeUtils;

/**
 * Смена статуса договора: новый период статуса перекрывает прежние (они обрезаются, делятся или удаляются),
 * запись в журнал статусов и, если период идёт сегодня, текущий статус договора.
 */
public class ContractStatusManager
{
    /**
     * This is the caller's connection. Statements run in its current transaction mode, and nothing
     * in this class commits.
     */
    private final Connection con;

    public ContractStatusManager( Connection con )
    {
        this.con = con;
    }

    public void changeStatus( ContractStatus status, int userId )
        throws BGException
    {
        // Shorthand that always publishes the collected events.
        changeStatus( status, userId, true );
    }

    /**
     * @param processEvent - оповещать ли модули о смене статуса
     */
    public void changeStatus( ContractStatus status, int userId, boolean processEvent )
        throws BGException
    {
        // Events are only collected here, so an SQL failure part-way through publishes none of
        // them.
        List<Event> events = new ArrayList<>();
        Date from = status.getDateFrom();
        Date to = status.getDateTo();
        try
        {
            for( ContractStatus old : getStatusList( status.getContractId() ) )
            {
                // периоды, не пересекающиеся с новым, остаются
                if( (old.getDateTo() != null && TimeUtils.dateBefore( old.getDateTo(), from ))
                    || (to != null && old.getDateFrom() != null && TimeUtils.dateBefore( to, old.getDateFrom() )) )
                {
                    continue;
                }
                // head is true when the old period starts before the new one or has no start, so a
                // part before from survives. Example: old 1–31 Jan with new from 10 Jan gives head
                // true.
                boolean head = old.getDateFrom() == null || TimeUtils.dateBefore( old.getDateFrom(), from );
                // tail is true when the new period has an end and the old one runs past it or is
                // open-ended, so a part after to survives. An open-ended new period never leaves a
                // tail.
                boolean tail = to != null && (old.getDateTo() == null || TimeUtils.dateBefore( to, old.getDateTo() ));
                ContractStatus changed = null;
                // With both head and tail, the old row is split. Example: old 1 Jan–open with new
                // 10–20 Jan becomes 1–9 Jan in place, plus a new row 21 Jan–open.
                if( head )
                {
                    changed = old.clone();
                    changed.setDateTo( TimeUtils.addDays( from, -1 ) );
                    update( changed );
                    if( tail )
                    {
                        // The remainder is cloned from the unchanged old bean, so it keeps old's
                        // status, comment and end date. insert then replaces its copied id with
                        // the new key.
                        ContractStatus rest = old.clone();
                        rest.setDateFrom( TimeUtils.addDays( to, 1 ) );
                        insert( rest );
                        // The split-off remainder is reported as a creation, with a null previous
                        // state.
                        events.add( new ContractStatusModifiedEvent( status.getContractId(), userId, null, rest ) );
                    }
                }
                else if( tail )
                {
                    // With only a tail, the old period starts inside the new one, so its start
                    // moves to the day after to. Example: old 15–31 Jan with new 1–20 Jan becomes
                    // 21–31 Jan.
                    changed = old.clone();
                    changed.setDateFrom( TimeUtils.addDays( to, 1 ) );
                    update( changed );
                }
                else
                {
                    // With neither head nor tail, the old period lies wholly inside the new one
                    // and its row is deleted. changed stays null, so the event below pairs old
                    // with null.
                    try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_status WHERE id=?" ) )
                    {
                        ps.setInt( 1, old.getId() );
                        ps.executeUpdate();
                    }
                }
                // One event per overlapping old row pairs its state before the change with its
                // state after.
                events.add( new ContractStatusModifiedEvent( status.getContractId(), userId, old, changed ) );
            }
            // The new period is inserted only after the overlaps are cleared. insert writes the
            // generated id back into status.
            insert( status );
            events.add( new ContractStatusModifiedEvent( status.getContractId(), userId, null, status ) );

            // Each change is logged with the database's NOW(). A null comment is stored as an
            // empty string.
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_status_log SET cid=?, uid=?, date=NOW(), status=?, comment=?, date1=?, date2=?" ) )
            {
                ps.setInt( 1, status.getContractId() );
                ps.setInt( 2, userId );
                ps.setInt( 3, status.getStatus() );
                ps.setString( 4, status.getComment() != null ? status.getComment() : "" );
                ps.setDate( 5, TimeUtils.convertDateToSqlDate( from ) );
                ps.setDate( 6, TimeUtils.convertDateToSqlDate( to ) );
                ps.executeUpdate();
            }
            // The contract row is updated only when today falls in the new period. A status
            // starting tomorrow is stored and logged but leaves contract.status as it is.
            if( TimeUtils.dateInRange( new Date(), from, to ) )
            {
                try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET status=?, status_date=? WHERE id=?" ) )
                {
                    ps.setInt( 1, status.getStatus() );
                    ps.setDate( 2, TimeUtils.convertDateToSqlDate( from ) );
                    ps.setInt( 3, status.getContractId() );
                    ps.executeUpdate();
                }
                events.add( new ContractStatusChangedTopicEvent( status.getContractId(), userId, status ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }

        // If a ServerContext exists, events wait for its commit. Otherwise they go straight to
        // EventProcessor in collection order.
        if( processEvent )
        {
            ServerContext context = ServerContext.get();
            for( Event event : events )
            {
                if( context != null )
                {
                    context.publishAfterCommit( event );
                }
                else
                {
                    EventProcessor.getInstance().publish( event );
                }
            }
        }
    }

    /**
     * Периоды статусов договора по дате начала.
     */
    public List<ContractStatus> getStatusList( int contractId )
        throws BGException
    {
        List<ContractStatus> result = new ArrayList<>();
        // Rows come ordered by start date. An empty list means the contract has no status periods.
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM contract_status WHERE cid=? ORDER BY date1" ) )
        {
            ps.setInt( 1, contractId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    ContractStatus status = new ContractStatus();
                    status.setId( rs.getInt( "id" ) );
                    status.setContractId( rs.getInt( "cid" ) );
                    status.setStatus( rs.getInt( "status" ) );
                    status.setDateFrom( rs.getDate( "date1" ) );
                    status.setDateTo( rs.getDate( "date2" ) );
                    status.setComment( rs.getString( "comment" ) );
                    result.add( status );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    private void insert( ContractStatus status )
        throws SQLException
    {
        // RETURN_GENERATED_KEYS lets the new row id be read back into the same bean, including
        // beans already placed into events.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_status SET cid=?, date1=?, date2=?, status=?, comment=?", Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, status.getContractId() );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( status.getDateFrom() ) );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( status.getDateTo() ) );
            ps.setInt( 4, status.getStatus() );
            ps.setString( 5, status.getComment() != null ? status.getComment() : "" );
            ps.executeUpdate();
            try( ResultSet rs = ps.getGeneratedKeys() )
            {
                if( rs.next() )
                {
                    status.setId( rs.getInt( 1 ) );
                }
            }
        }
    }

    private void update( ContractStatus status )
        throws SQLException
    {
        // Only the dates are rewritten. The status and comment of an existing row are not changed
        // by this helper.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE contract_status SET date1=?, date2=? WHERE id=?" ) )
        {
            ps.setDate( 1, TimeUtils.convertDateToSqlDate( status.getDateFrom() ) );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( status.getDateTo() ) );
            ps.setInt( 3, status.getId() );
            ps.executeUpdate();
        }
    }

    /**
     * Менеджер не держит подготовленных запросов - освобождать нечего.
     */
    public void recycle()
    {
    }
}
