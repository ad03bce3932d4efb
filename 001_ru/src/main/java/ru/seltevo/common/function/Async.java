/*
 * Holds a value that is produced later and is backed by a CompletableFuture. The value arrives
 * either through an explicit complete call or through of, which runs the work with runAsync on the
 * common ForkJoinPool. of completes the future with the result or with the thrown exception. get
 * blocks until then. thenAccept and thenSwing chain more work by starting a new background task
 * that itself waits in get.
 */
package ru.seltevo.common.function;

import java.util.concurrent.CompletableFuture;

/**
 * Значение, которое будет получено позже. get() ждёт его появления.
 */
public class Async<T>
{
    private final CompletableFuture<T> future = new CompletableFuture<>();

    public static <T> Async<T> uncompleted()
    {
        return new Async<>();
    }

    public void complete( T value )
    {
        // Only the first completion counts; CompletableFuture ignores later calls and any call
        // after a failure.
        future.complete( value );
    }

    public T get()
    {
        // join blocks until completion; for a failed value it throws CompletionException wrapping
        // the original exception.
        return future.join();
    }

    /**
     * Значение, вычисляемое в фоновом потоке.
     */
    public static <T> Async<T> of( java.util.concurrent.Callable<T> callable )
    {
        Async<T> result = new Async<>();
        CompletableFuture.runAsync( () -> {
            try
            {
                result.complete( callable.call() );
            }
            catch( Throwable e )
            {
                // Because Throwable is caught, errors also reach the waiters instead of leaving
                // the future incomplete for good.
                result.future.completeExceptionally( e );
            }
        } );
        return result;
    }

    /**
     * Действие в фоновом потоке.
     */
    public static Async<Void> of( ThrowingRunnable runnable )
    {
        return of( () -> {
            runnable.run();
            return null;
        } );
    }

    /**
     * Действие со значением, когда оно получено, в фоновом потоке.
     */
    public Async<Void> thenAccept( Consumer<T> consumer )
    {
        // The new task occupies a pool thread, blocked in get, until this value is available.
        return of( () -> consumer.accept( get() ) );
    }

    @FunctionalInterface
    public interface Consumer<T>
    {
        void accept( T value )
            throws Exception;
    }

    /**
     * Действие со значением, когда оно получено, в потоке Swing.
     */
    public void thenSwing( Consumer<T> consumer )
    {
        // The background step only posts the consumer to the Swing event thread, so the chained
        // future completes once the post is made, not once the consumer has run.
        thenAccept( value -> javax.swing.SwingUtilities.invokeLater( () -> {
            try
            {
                consumer.accept( value );
            }
            catch( Exception e )
            {
                // A checked exception from the consumer is rethrown on the event thread, wrapped
                // in IllegalStateException.
                throw new IllegalStateException( e );
            }
        } ) ).future.whenComplete( ( ignored, error ) -> {
            // error is set when this value itself failed and get threw; that failure is then
            // rethrown on the event thread.
            if( error != null )
                javax.swing.SwingUtilities.invokeLater( () -> {
                    throw new IllegalStateException( error );
                } );
        } );
    }
}
