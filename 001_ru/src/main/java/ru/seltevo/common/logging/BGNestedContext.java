/*
 * Thin wrapper over the log4j ThreadContext stack of the current thread. peek reports both a
 * missing and an empty top entry as null, so callers need to check only for null.
 */
package ru.seltevo.common.logging;

import org.apache.logging.log4j.ThreadContext;

/**
 * Вложенный контекст логирования потока (имя подсистемы в строке лога).
 */
public class BGNestedContext
{
    public static void push( String context )
    {
        ThreadContext.push( context );
    }

    public static String pop()
    {
        return ThreadContext.pop();
    }

    public static String peek()
    {
        String context = ThreadContext.peek();
        return context != null && context.length() > 0 ? context : null;
    }
}
