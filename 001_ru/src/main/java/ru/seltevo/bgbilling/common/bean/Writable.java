package ru.seltevo.bgbilling.common.bean;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

/**
 * Значение параметра запроса, которое само пишет себя в поток type (Writer); строковое значение - то, что записано.
 */
public abstract class Writable
{
    private final Class<?> type;

    public Writable( Class<?> type )
    {
        this.type = type;
    }

    public abstract void write( Object out )
        throws IOException;

    @Override
    public String toString()
    {
        try
        {
            StringWriter writer = new StringWriter();
            write( type.cast( writer ) );
            return writer.toString();
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }
}
