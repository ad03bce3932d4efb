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
        future.complete( value );
    }

    public T get()
    {
        return future.join();
    }
}
