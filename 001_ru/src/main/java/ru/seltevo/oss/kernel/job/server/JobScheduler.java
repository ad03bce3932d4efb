/*
 * Keeps one single-thread scheduled executor per name and module id, and runs the system task
 * scheduler on top of it. startTasks schedules a check at the start of each minute. Each check
 * loads all scheduler tasks, tests each one against the current time with isDue, and submits the
 * due ones to a separate single-thread queue that runs higher priority first. A queued run invokes
 * the task's script class, or every member of its dependent-task package, through
 * GlobalScriptInvoker. It then writes one log record with the start and finish time.
 */
package ru.seltevo.oss.kernel.job.server;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.script.server.bean.GlobalScriptInvoker;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.server.bean.SchedulerTaskDao;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Именованный планировщик заданий модуля: один поток на имя и модуль.
 */
public class JobScheduler
{
    /**
     * Keyed by name + "-" + moduleId. ConcurrentHashMap.computeIfAbsent makes concurrent
     * getInstance calls for one key share a single scheduler.
     */
    private static final Map<String, JobScheduler> instances = new ConcurrentHashMap<>();

    private final ScheduledExecutorService executor;

    private JobScheduler( String name )
    {
        // Daemon thread, so the scheduler does not keep the JVM running.
        executor = Executors.newSingleThreadScheduledExecutor( r -> {
            Thread thread = new Thread( r, "job-" + name );
            thread.setDaemon( true );
            return thread;
        } );
    }

    public static JobScheduler getInstance( String name, int moduleId )
    {
        // The map key, not the bare name, is passed to the constructor. getInstance("task", 0)
        // therefore creates the thread "job-task-0".
        return instances.computeIfAbsent( name + "-" + moduleId, JobScheduler::new );
    }

    public ScheduledExecutorService getExecutor()
    {
        return executor;
    }

    private static final Logger logger = LogManager.getLogger();

    /** очередь выполнения заданий планировщика: один поток, сначала больший приоритет */
    private static final ThreadPoolExecutor taskExecutor = new ThreadPoolExecutor( 1, 1, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(), r -> {
        Thread thread = new Thread( r, "scheduler-task" );
        thread.setDaemon( true );
        return thread;
    } );

    /**
     * Задания планировщика (scheduled_task) проверяются в начале каждой минуты, наступившие ставятся в очередь.
     */
    public static void startTasks()
    {
        // Milliseconds until the next whole minute. At 10:15:42.300 the remainder is 42300 and the
        // delay is 17700. Exactly on a minute, the delay is 60000, not 0.
        long delay = 60000 - System.currentTimeMillis() % 60000;
        // The Calendar is taken when each run starts, in the default time zone. Fixed-rate runs
        // never overlap, so a slow check delays the next one, and an exception escaping a run
        // would cancel all later runs.
        getInstance( "task", 0 ).getExecutor().scheduleAtFixedRate( () -> runDueTasks( Calendar.getInstance() ), delay, 60000, TimeUnit.MILLISECONDS );
    }

    private static void runDueTasks( Calendar time )
    {
        // Each check uses its own pooled connection, closed at the end. Failures are only logged,
        // so the next minute still runs.
        try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
        {
            for( LightweightTaskData task : new SchedulerTaskDao( con ).list() )
            {
                if( isDue( task, time ) )
                {
                    // Due tasks run with onlyEnabled true, so disabled package members are
                    // skipped.
                    submit( task, true );
                }
            }
        }
        catch( Exception e )
        {
            logger.error( e.getMessage(), e );
        }
    }

    /**
     * Задание включено, время - в его периоде и расписании (маска 0 - любое значение).
     */
    public static boolean isDue( LightweightTaskData task, Calendar time )
    {
        Period period = task.getPeriod();
        // Period bounds are compared with midnight of the checked day. A dateTo of today 00:00
        // therefore allows the whole of today, while a dateFrom later today blocks the whole day.
        Calendar day = (Calendar)time.clone();
        day.set( Calendar.HOUR_OF_DAY, 0 );
        day.set( Calendar.MINUTE, 0 );
        day.set( Calendar.SECOND, 0 );
        day.set( Calendar.MILLISECOND, 0 );
        // Each schedule field is a bit mask indexed from 0. Month uses Calendar.MONTH (January is
        // 0), day of month is shifted to start at 0, and day of week maps Monday (2) to 0 and
        // Sunday (1) to 6 through (DAY_OF_WEEK + 5) % 7. Hour and minute use their own values 0-23
        // and 0-59.
        return task.getTaskStatus() == TaskStatus.ENABLE
            && (period == null || period.getDateFrom() == null || !period.getDateFrom().after( day.getTime() ))
            && (period == null || period.getDateTo() == null || !period.getDateTo().before( day.getTime() ))
            && matches( task.getMonth(), time.get( Calendar.MONTH ) )
            && matches( task.getDay(), time.get( Calendar.DAY_OF_MONTH ) - 1 )
            && matches( task.getDayOfWeek(), (time.get( Calendar.DAY_OF_WEEK ) + 5) % 7 )
            && matches( task.getHour(), time.get( Calendar.HOUR_OF_DAY ) )
            && matches( task.getMin(), time.get( Calendar.MINUTE ) );
    }

    private static boolean matches( long mask, int bit )
    {
        // A mask of 0 matches every value; otherwise the bit at that position must be set. Mask 10
        // (binary 1010) matches bits 1 and 3, so as an hour mask it allows 01 and 03.
        return mask == 0 || (mask & (1L << bit)) != 0;
    }

    /**
     * В очередь: задачи пакета (onlyEnabled - только включённые) или само задание (без пакета).
     */
    public static void submit( LightweightTaskData task, boolean onlyEnabled )
    {
        // When the worker is idle the run may start at once; otherwise it waits in the priority
        // queue.
        taskExecutor.execute( new TaskRun( task, onlyEnabled ) );
    }

    /**
     * Заданий в очереди и выполняющихся.
     */
    public static int getActiveTaskCount()
    {
        // An approximate figure: getActiveCount is itself approximate, and the two values are read
        // at different moments.
        return taskExecutor.getQueue().size() + taskExecutor.getActiveCount();
    }

    private static class TaskRun
        implements Runnable, Comparable<TaskRun>
    {
        private final LightweightTaskData task;
        private final boolean onlyEnabled;

        TaskRun( LightweightTaskData task, boolean onlyEnabled )
        {
            this.task = task;
            this.onlyEnabled = onlyEnabled;
        }

        @Override
        public int compareTo( TaskRun o )
        {
            // The comparison is reversed so that higher priority comes first: for priorities 5 and
            // 1, the 5 is polled first. Equal priorities have no defined order in
            // PriorityBlockingQueue.
            return Integer.compare( o.task.getPriority(), task.getPriority() );
        }

        @Override
        public void run()
        {
            SchedulerTaskLog log = new SchedulerTaskLog();
            log.setTaskId( task.getId() );
            log.setTaskTitle( task.getTitle() );
            log.setStartTime( System.currentTimeMillis() );

            // A task with a non-empty dependent list runs only those members; otherwise the task
            // itself is the single member.
            List<DependentTask> members = Utils.notEmptyCollection( task.getDependentTasks() ) ? task.getDependentTasks() : List.of( task );
            for( DependentTask member : members )
            {
                // With onlyEnabled, members other than the task object itself are skipped unless
                // ENABLE. A member with a blank class name is skipped in every case.
                if( (onlyEnabled && member != task && member.getTaskStatus() != TaskStatus.ENABLE) || Utils.isBlankString( member.getClassName() ) )
                {
                    continue;
                }
                try
                {
                    logger.info( "Run task " + task.getId() + ": " + member.getTitle() );
                    // The script is invoked as the class name followed, when params is not null,
                    // by a space and the params. Class X with params "a=1" gives "X a=1".
                    GlobalScriptInvoker.invoke( member.getClassName() + (member.getParams() != null ? " " + member.getParams() : "") );
                }
                catch( Exception e )
                {
                    // A failing member is logged and the loop continues, so one error does not
                    // stop the rest of the package.
                    logger.error( "Task " + task.getId() + " (" + member.getTitle() + "): " + e.getMessage(), e );
                }
            }

            // One log record covers the whole run, including runs where members failed. It holds
            // no per-member result.
            log.setFinishTime( System.currentTimeMillis() );
            try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
            {
                new SchedulerTaskDao( con ).addLog( log );
            }
            catch( Exception e )
            {
                logger.error( e.getMessage(), e );
            }
        }
    }
}
