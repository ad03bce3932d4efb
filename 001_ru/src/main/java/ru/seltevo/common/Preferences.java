/*
 * Loads key-value parameters into the inherited ParameterMap, either from a UTF-8 properties file
 * or from a delimited string. Both constructors go through load, which parses with
 * java.util.Properties and copies each entry with put. Read failures surface as
 * IllegalStateException.
 */
package ru.seltevo.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Параметры из файла свойств или из текста.
 * Имя "data.data" означает файл data/data.properties относительно рабочего каталога.
 */
public class Preferences
    extends ParameterMap
{
    public Preferences()
    {
    }

    public Preferences( String name )
    {
        // Every dot becomes a path separator, so "a.b.c" maps to a/b/c.properties, resolved
        // against the working directory.
        File file = new File( name.replace( '.', File.separatorChar ) + ".properties" );
        try( Reader reader = new InputStreamReader( new FileInputStream( file ), StandardCharsets.UTF_8 ) )
        {
            load( reader );
        }
        catch( IOException e )
        {
            // The checked IOException is rethrown unchecked with the absolute path, so a missing
            // file stops construction.
            throw new IllegalStateException( "Can't read " + file.getAbsolutePath() + ": " + e.getMessage(), e );
        }
    }

    /**
     * Параметры из текста, строки разделены delim.
     */
    public Preferences( String data, String delim )
    {
        try
        {
            // Each delimiter becomes a line break so Properties sees one entry per line: "a=1;b=2"
            // with ";" gives a=1 and b=2.
            load( new StringReader( data.replace( delim, "\n" ) ) );
        }
        catch( IOException e )
        {
            throw new IllegalStateException( e );
        }
    }

    private void load( Reader reader )
        throws IOException
    {
        Properties properties = new Properties();
        properties.load( reader );
        // Duplicate keys keep the last value read, and entries are copied in no fixed order.
        for( String key : properties.stringPropertyNames() )
        {
            put( key, properties.getProperty( key ) );
        }
    }
}
