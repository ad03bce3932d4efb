/*
 * Reads and writes scheduler tasks and their run log over one JDBC connection supplied by the
 * caller. Top-level tasks and package tasks share the scheduled_task table: parent_id 0 marks a
 * top-level task, and any other value names the package the row belongs to. Only top-level rows
 * carry period and timetable columns. list loads every row and links package tasks to their
 * parents in memory. update writes a task, then its package tasks, then removes stored package
 * rows no longer present. The SQL uses MySQL forms such as INSERT ... SET and FOUND_ROWS.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Задания планировщика (scheduled_task, задачи пакета - строки с parent_id) и журнал их запусков
 * (scheduled_task_log).
 */
public class SchedulerTaskDao
    implements AutoCloseable
{
    /**
     * Every query runs on this connection; the DAO opens none of its own.
     */
    private final Connection con;

    public SchedulerTaskDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Задания с задачами пакетов по коду.
     */
    public List<LightweightTaskData> list()
        throws BGException
    {
        // Insertion order keeps top-level tasks in the id order the query returns.
        Map<Integer, LightweightTaskData> tasks = new LinkedHashMap<>();
        List<DependentTask> dependents = new ArrayList<>();
        List<Integer> parents = new ArrayList<>();
        try( Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( "SELECT * FROM scheduled_task ORDER BY parent_id>0, id" ) )
        {
            while( rs.next() )
            {
                int parentId = rs.getInt( "parent_id" );
                if( parentId == 0 )
                {
                    LightweightTaskData task = new LightweightTaskData();
                    fill( task, rs );
                    task.setPeriod( new Period( rs.getDate( "date1" ), rs.getDate( "date2" ) ) );
                    task.setMonth( rs.getLong( "month" ) );
                    task.setDay( rs.getLong( "day" ) );
                    task.setDayOfWeek( rs.getLong( "day_of_week" ) );
                    task.setHour( rs.getLong( "hour" ) );
                    task.setMin( rs.getLong( "min" ) );
                    tasks.put( task.getId(), task );
                }
                else
                {
                    // Package rows are set aside together with their parent id and attached after
                    // the loop, once every top-level task is known.
                    DependentTask task = new DependentTask();
                    fill( task, rs );
                    dependents.add( task );
                    parents.add( parentId );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        // A package row whose parent is not a loaded top-level task is dropped from the result.
        for( int i = 0; i < dependents.size(); i++ )
        {
            LightweightTaskData parent = tasks.get( parents.get( i ) );
            if( parent != null )
            {
                parent.getDependentTasks().add( dependents.get( i ) );
            }
        }
        return new ArrayList<>( tasks.values() );
    }

    public LightweightTaskData get( int id )
        throws BGException
    {
        // Loads every task and scans for the id, returning null when none matches. Package tasks
        // cannot be found by their own id, since only top-level tasks are in the list.
        for( LightweightTaskData task : list() )
        {
            if( task.getId() == id )
            {
                return task;
            }
        }
        return null;
    }

    /**
     * Sets only the columns shared by top-level and package rows; list reads the period and
     * timetable separately for top-level rows.
     */
    private static void fill( DependentTask task, ResultSet rs )
        throws SQLException
    {
        task.setId( rs.getInt( "id" ) );
        task.setTitle( rs.getString( "title" ) );
        task.setClassName( rs.getString( "class_name" ) );
        task.setParams( rs.getString( "params" ) );
        task.setModuleId( rs.getInt( "module_id" ) );
        task.setPlugin( rs.getBoolean( "plugin" ) );
        task.setComment( rs.getString( "comment" ) );
        task.setTaskStatus( TaskStatus.valueOf( rs.getInt( "status" ) ) );
        task.setPriority( rs.getInt( "priority" ) );
    }

    /**
     * Сохраняет задание и задачи его пакета; задачи, которых нет в пакете, удаляются.
     */
    public int update( LightweightTaskData task )
        throws BGException
    {
        Period period = task.getPeriod();
        // Top-level tasks get parent_id 0 and seven extra columns. The common columns use
        // parameters 1 to 9, so these take 10 to 16, and the setter returns 17 as the slot for the
        // id in an UPDATE's WHERE clause.
        int id = update( task, 0, ", date1=?, date2=?, month=?, day=?, day_of_week=?, hour=?, min=?", ps -> {
            ps.setDate( 10, period == null || period.getDateFrom() == null ? null : new Date( period.getDateFrom().getTime() ) );
            ps.setDate( 11, period == null || period.getDateTo() == null ? null : new Date( period.getDateTo().getTime() ) );
            ps.setLong( 12, task.getMonth() );
            ps.setLong( 13, task.getDay() );
            ps.setLong( 14, task.getDayOfWeek() );
            ps.setLong( 15, task.getHour() );
            ps.setLong( 16, task.getMin() );
            return 17;
        } );
        // The caller's object receives the stored id, which for a new task is the generated key.
        task.setId( id );

        List<Integer> keep = new ArrayList<>();
        if( task.getDependentTasks() != null )
        {
            for( DependentTask dependent : task.getDependentTasks() )
            {
                // Package tasks add no columns, so their WHERE parameter is 10. Each is written
                // under this task's id as parent and gets its stored id back.
                dependent.setId( update( dependent, id, "", ps -> 10 ) );
                keep.add( dependent.getId() );
            }
        }
        try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM scheduled_task WHERE parent_id=?" ) )
        {
            ps.setInt( 1, id );
            List<Integer> old = new ArrayList<>();
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    old.add( rs.getInt( 1 ) );
                }
            }
            // Stored children not among those just written are deleted. With stored rows 7, 8 and
            // 9, and a package holding 7 plus a new task saved as 12, keep is [7, 12] and rows 8
            // and 9 are removed.
            old.removeAll( keep );
            for( int oldId : old )
            {
                execute( "DELETE FROM scheduled_task WHERE id=?", oldId );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return id;
    }

    private interface Setter
    {
        int set( PreparedStatement ps )
            throws SQLException;
    }

    /**
     * Builds either INSERT ... SET or UPDATE ... SET with the same column list, so both share
     * parameter numbering; an id of 0 or less means a new row.
     */
    private int update( DependentTask task, int parentId, String columns, Setter setter )
        throws BGException
    {
        boolean isNew = task.getId() <= 0;
        String query = (isNew ? "INSERT INTO" : "UPDATE") + " scheduled_task SET parent_id=?, title=?, class_name=?, params=?, module_id=?,"
            + " plugin=?, comment=?, status=?, priority=?" + columns + (isNew ? "" : " WHERE id=?");
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, parentId );
            // A null title or class name is written as an empty string, while null params and
            // comment are passed as SQL null.
            ps.setString( 2, task.getTitle() == null ? "" : task.getTitle() );
            ps.setString( 3, task.getClassName() == null ? "" : task.getClassName() );
            ps.setString( 4, task.getParams() );
            ps.setInt( 5, task.getModuleId() );
            ps.setBoolean( 6, task.isPlugin() );
            ps.setString( 7, task.getComment() );
            // A missing status is stored as 0, which TaskStatus.valueOf reads back as DISABLE.
            ps.setInt( 8, task.getTaskStatus() == null ? 0 : task.getTaskStatus().getStatus() );
            ps.setInt( 9, task.getPriority() );
            int index = setter.set( ps );
            if( !isNew )
            {
                ps.setInt( index, task.getId() );
            }
            ps.executeUpdate();
            // An update keeps the given id; an insert reads the key the database generated.
            if( !isNew )
            {
                return task.getId();
            }
            try( ResultSet rs = ps.getGeneratedKeys() )
            {
                rs.next();
                return rs.getInt( 1 );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Удаляет задание с задачами пакета.
     */
    public void delete( int id )
        throws BGException
    {
        // Package rows are deleted first, then the task row itself.
        execute( "DELETE FROM scheduled_task WHERE parent_id=?", id );
        execute( "DELETE FROM scheduled_task WHERE id=?", id );
    }

    public void addLog( SchedulerTaskLog log )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO scheduled_task_log SET task_id=?, task_title=?, start_time=?, finish_time=?" ) )
        {
            ps.setInt( 1, log.getTaskId() );
            // A null title is stored as an empty string; times are stored as raw millisecond
            // values.
            ps.setString( 2, log.getTaskTitle() == null ? "" : log.getTaskTitle() );
            ps.setLong( 3, log.getStartTime() );
            ps.setLong( 4, log.getFinishTime() );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Запуски задания (taskId -1 - всех), начатые в дни периода, новые первыми.
     */
    public SearchResult<SchedulerTaskLog> getLog( int taskId, Period period, Page page )
        throws BGException
    {
        // Both bounds cover whole local days: from is midnight of the first day, and to is
        // midnight after the last day, excluded. A period from the 5th to the 7th selects starts
        // from the 5th at 00:00 up to, but not including, the 8th at 00:00. A missing bound
        // becomes 0 or Long.MAX_VALUE.
        long from = period != null && period.getDateFrom() != null ? dayStart( period.getDateFrom(), 0 ) : 0;
        long to = period != null && period.getDateTo() != null ? dayStart( period.getDateTo(), 1 ) : Long.MAX_VALUE;
        List<SchedulerTaskLog> list = new ArrayList<>();
        // taskId is bound twice so that -1 turns the task filter off. SQL_CALC_FOUND_ROWS lets
        // FOUND_ROWS() report the total ignoring the page limit, and id DESC orders runs that
        // started in the same millisecond.
        String query = "SELECT SQL_CALC_FOUND_ROWS task_id, task_title, start_time, finish_time FROM scheduled_task_log"
            + " WHERE (task_id=? OR ?=-1) AND start_time>=? AND start_time<? ORDER BY start_time DESC, id DESC"
            + (page != null ? page.sqlLimit() : "");
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, taskId );
            ps.setInt( 2, taskId );
            ps.setLong( 3, from );
            ps.setLong( 4, to );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    SchedulerTaskLog log = new SchedulerTaskLog();
                    log.setTaskId( rs.getInt( 1 ) );
                    log.setTaskTitle( rs.getString( 2 ) );
                    log.setStartTime( rs.getLong( 3 ) );
                    log.setFinishTime( rs.getLong( 4 ) );
                    list.add( log );
                }
            }
            if( page != null )
            {
                // Runs on the same connection directly after the paged query, since FOUND_ROWS()
                // reports on the previous statement.
                try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT FOUND_ROWS()" ) )
                {
                    rs.next();
                    page.setRecordCount( rs.getInt( 1 ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        SearchResult<SchedulerTaskLog> result = new SearchResult<>( null, page );
        result.setList( list );
        return result;
    }

    /**
     * Truncates to midnight in the JVM's default time zone, then adds days. Calendar carries
     * across month ends, so January 31 plus one day is February 1.
     */
    private static long dayStart( java.util.Date date, int addDays )
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( date );
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
        calendar.add( Calendar.DAY_OF_MONTH, addDays );
        return calendar.getTimeInMillis();
    }

    private void execute( String query, int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Does nothing, so closing the DAO leaves the connection open.
     */
    @Override
    public void close()
    {
    }
}
