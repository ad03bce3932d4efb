/*
 * Creates named threads that wrap each pool task loop in per-thread setup and teardown. An
 * optional logging context is pushed first. Then an optional ThreadContext is created, bound to
 * the thread and initialised before the runnable runs, and destroyed in finally when it returns or
 * throws. Thread names are numbered from 1 per factory instance.
 */
package ru.seltevo.common.worker;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import ru.seltevo.common.logging.BGNestedContext;

/**
 * Потоки пула с именами "имя-N", вложенным контекстом логирования и, если задана фабрика,
 * своим ThreadContext: init при старте потока, destroy при его завершении.
 */
public class WorkerThreadFactory
    implements ThreadFactory
{
    private final String name;
    private final String context;
    private final ThreadContextFactory<? extends ThreadContext> threadContextFactory;

    private final AtomicInteger count = new AtomicInteger();

    public WorkerThreadFactory( String name, String context, ThreadContextFactory<? extends ThreadContext> threadContextFactory )
    {
        this.name = name;
        this.context = context;
        this.threadContextFactory = threadContextFactory;
    }

    @Override
    public Thread newThread( Runnable runnable )
    {
        return new Thread( () -> {
            if( context != null && context.length() > 0 )
            {
                BGNestedContext.push( context );
            }
            ThreadContext threadContext = null;
            if( threadContextFactory != null )
            {
                threadContext = threadContextFactory.newThreadContext();
                // Bound before init, so init and the tasks can reach the context through
                // ThreadContext.get.
                ThreadContext.set( threadContext );
                try
                {
                    threadContext.init();
                }
                catch( Exception e )
                {
                    // If init fails, the thread ends with IllegalStateException before the
                    // runnable runs, and destroy is not called for that context.
                    throw new IllegalStateException( e );
                }
            }
            try
            {
                runnable.run();
            }
            finally
            {
                if( threadContext != null )
                {
                    threadContext.destroy();
                }
            }
        }, name + "-" + count.incrementAndGet() );
    }
}
