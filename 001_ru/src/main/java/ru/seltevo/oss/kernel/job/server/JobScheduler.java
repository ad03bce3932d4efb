package ru.seltevo.oss.kernel.job.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Именованный планировщик заданий модуля: один поток на имя и модуль.
 */
public class JobScheduler
{
    private static final Map<String, JobScheduler> instances = new ConcurrentHashMap<>();

    private final ScheduledExecutorService executor;

    private JobScheduler( String name )
    {
        executor = Executors.newSingleThreadScheduledExecutor( r -> {
            Thread thread = new Thread( r, "job-" + name );
            thread.setDaemon( true );
            return thread;
        } );
    }

    public static JobScheduler getInstance( String name, int moduleId )
    {
        return instances.computeIfAbsent( name + "-" + moduleId, JobScheduler::new );
    }

    public ScheduledExecutorService getExecutor()
    {
        return executor;
    }
}
