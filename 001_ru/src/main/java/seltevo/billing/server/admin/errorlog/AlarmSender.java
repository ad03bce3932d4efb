/*
 * A static alarm service. The first initSender call starts one daemon thread, "alarm-check", which
 * runs checkAll to call each registered AlarmTask with the current time. Tasks report through
 * sendAlarm, which writes to logger "alarm" but drops a message whose key was logged within the
 * repeat window. All state is static and shared between threads, so the collections are
 * concurrent.
 */
package seltevo.billing.server.admin.errorlog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

/**
 * Сообщения о неисправностях в лог (logger "alarm") и периодический запуск проверок.
 * Сообщение с тем же ключом повторяется не чаще alarm.repeat.seconds (по умолчанию 3600).
 * Проверки запускаются каждые alarm.check.seconds (по умолчанию 60).
 */
public class AlarmSender
{
    private static final Logger logger = LogManager.getLogger( "alarm" );

    /**
     * A copy-on-write list lets tasks register while a check pass is iterating.
     */
    private static final List<AlarmTask> tasks = new CopyOnWriteArrayList<>();
    /**
     * Holds the time, in milliseconds, each key was last logged.
     */
    private static final Map<String, Long> lastSent = new ConcurrentHashMap<>();

    private static Setup setup;
    private static ScheduledExecutorService executor;

    /**
     * Synchronized so that concurrent first calls create only one executor. Later calls only
     * replace setup, so a changed alarm.check.seconds is not applied.
     */
    public static synchronized void initSender( Setup setup )
    {
        AlarmSender.setup = setup;
        if( executor == null )
        {
            executor = Executors.newSingleThreadScheduledExecutor( r -> {
                Thread thread = new Thread( r, "alarm-check" );
                thread.setDaemon( true );
                return thread;
            } );
            long period = setup.getInt( "alarm.check.seconds", 60 );
            // The first run comes after 1 second. The delay counts from the end of the previous
            // pass, so a slow task pushes later passes back.
            executor.scheduleWithFixedDelay( AlarmSender::checkAll, 1, period, TimeUnit.SECONDS );
        }
    }

    public static void registerAlarmTask( AlarmTask task )
    {
        tasks.add( task );
    }

    private static void checkAll()
    {
        for( AlarmTask task : tasks )
        {
            try
            {
                task.check( System.currentTimeMillis() );
            }
            catch( Throwable e )
            {
                logger.error( task.getClass().getSimpleName() + ": " + e.getMessage(), e );
            }
        }
    }

    public static void sendAlarm( AlarmErrorMessage message, long time )
    {
        // This is read on every call; before initSender it is 3600 s, which is 3,600,000 ms.
        long repeat = (setup != null ? setup.getInt( "alarm.repeat.seconds", 3600 ) : 3600) * 1000L;
        Long last = lastSent.get( message.getKey() );
        // For example, a key logged at t=0 with a 3600 s window is dropped at t=1,000,000 and
        // logged again at t=3,600,000, which becomes the new mark. Dropped calls do not move the
        // mark.
        if( last != null && time - last < repeat )
        {
            return;
        }
        lastSent.put( message.getKey(), time );
        logger.error( "ALARM [" + message.getKey() + "] " + message.getSubject() + "\n" + message.getText(), message.getCause() );
    }

    /**
     * Стеки всех потоков процесса.
     */
    public static void dumpStack( StringBuilder sb )
    {
        // Each thread is written as a quoted name and its state, then one "\tat" line per frame,
        // then a blank line.
        for( Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet() )
        {
            sb.append( '"' ).append( e.getKey().getName() ).append( "\" " ).append( e.getKey().getState() ).append( '\n' );
            for( StackTraceElement element : e.getValue() )
            {
                sb.append( "\tat " ).append( element ).append( '\n' );
            }
            sb.append( '\n' );
        }
    }
}
