/*
 * Builds fixed-size thread pools whose threads come from WorkerThreadFactory, bounded by an array
 * queue and a rejection handler given by the caller.
 */
package ru.seltevo.common.worker;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Пулы потоков фоновых задач.
 */
public class WorkerTask
{
    /**
     * Пул из threads потоков "имя-N" с очередью на queueSize задач; простаивающие потоки завершаются через минуту.
     */
    public static ThreadPoolExecutor newFixedThreadPool( String name, String context, ThreadContextFactory<? extends ThreadContext> threadContextFactory,
                                                         int threads, int queueSize, RejectedExecutionHandler handler )
    {
        // Core and maximum sizes are both threads, so the pool never grows past that count; once
        // queueSize tasks are waiting, further submits go to handler.
        ThreadPoolExecutor executor = new ThreadPoolExecutor( threads, threads, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>( queueSize ),
                                                              new WorkerThreadFactory( name, context, threadContextFactory ), handler );
        // Core equals maximum here, so without this call the threads would never time out.
        executor.allowCoreThreadTimeOut( true );
        return executor;
    }
}
