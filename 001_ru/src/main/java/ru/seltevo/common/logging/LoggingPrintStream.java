/*
 * A PrintStream that collects written bytes in memory and sends each flush to a logger as one
 * event. Because auto-flush is on, println and any write containing a newline trigger flush. flush
 * decodes the buffer as UTF-8, strips trailing whitespace, clears the buffer and logs any
 * non-blank text at the given level.
 */
package ru.seltevo.common.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Поток вывода, строки которого уходят в лог.
 */
public class LoggingPrintStream
    extends PrintStream
{
    public LoggingPrintStream( Logger logger, Level level )
    {
        super( new ByteArrayOutputStream()
        {
            @Override
            public synchronized void flush()
            {
                String line = toString( StandardCharsets.UTF_8 ).stripTrailing();
                reset();
                // Output that is only whitespace, such as a bare println(), is dropped. Text
                // printed without a newline stays in the buffer until the next flush.
                if( line.length() > 0 )
                {
                    logger.log( level, line );
                }
            }
        }, true, StandardCharsets.UTF_8 );
    }

    /**
     * Направить System.out и System.err в лог.
     */
    public static void assignToOutput()
    {
        System.setOut( new LoggingPrintStream( LogManager.getLogger( "stdout" ), Level.INFO ) );
        System.setErr( new LoggingPrintStream( LogManager.getLogger( "stderr" ), Level.ERROR ) );
    }
}
