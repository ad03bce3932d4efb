/*
 * Holds one ThreadContext per thread in a ThreadLocal, with empty init, commit and destroy hooks
 * for subclasses to override. Setting null removes the entry instead of storing null.
 */
package ru.seltevo.common.worker;

/**
 * Контекст, привязанный к текущему потоку.
 */
public abstract class ThreadContext
{
    private static final ThreadLocal<ThreadContext> current = new ThreadLocal<>();

    public static ThreadContext get()
    {
        return current.get();
    }

    public static void set( ThreadContext context )
    {
        if( context == null )
        {
            current.remove();
        }
        else
        {
            current.set( context );
        }
    }

    public void init()
        throws Exception
    {
    }

    public void commit()
        throws Exception
    {
    }

    public void destroy()
    {
    }
}
