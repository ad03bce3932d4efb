/*
 * String map of settings kept in insertion order. It has readers that convert a value to a number,
 * a boolean or a BigDecimal, each taking a default, and sub for taking the entries under a key
 * prefix.
 */
package ru.seltevo.common;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Набор строковых параметров "ключ=значение" с типизированным чтением.
 */
public class ParameterMap
    extends LinkedHashMap<String, String>
{
    public ParameterMap()
    {
    }

    public ParameterMap( Map<String, String> map )
    {
        super( map );
    }

    public String get( String key, String defaultValue )
    {
        String value = get( key );
        // Only a missing key or a null value gives the default; an empty string is returned as is.
        return value != null ? value : defaultValue;
    }

    public int getInt( String key, int defaultValue )
    {
        return Utils.parseInt( get( key ), defaultValue );
    }

    public int getInt( String key )
    {
        return getInt( key, 0 );
    }

    public long getLong( String key, long defaultValue )
    {
        String value = get( key );
        try
        {
            // Whitespace around the number is ignored; text such as 12abc gives the default.
            return value != null ? Long.parseLong( value.trim() ) : defaultValue;
        }
        catch( NumberFormatException e )
        {
            return defaultValue;
        }
    }

    public boolean getBoolean( String key, boolean defaultValue )
    {
        String value = get( key );
        if( value == null || value.trim().length() == 0 )
        {
            return defaultValue;
        }
        value = value.trim();
        // Only 1, true and yes, in any case, are true. Any other non-blank value, such as 0, no or
        // on, gives false rather than the default.
        return "1".equals( value ) || "true".equalsIgnoreCase( value ) || "yes".equalsIgnoreCase( value );
    }

    public BigDecimal getBigDecimal( String key, BigDecimal defaultValue )
    {
        String value = get( key );
        try
        {
            // Blank values and unparsable text both give the default; 1e3 parses to 1E+3.
            return value != null && value.trim().length() > 0 ? new BigDecimal( value.trim() ) : defaultValue;
        }
        catch( NumberFormatException e )
        {
            return defaultValue;
        }
    }

    /**
     * Параметры с указанным префиксом, ключи без префикса.
     */
    public ParameterMap sub( String prefix )
    {
        ParameterMap result = new ParameterMap();
        for( Map.Entry<String, String> e : entrySet() )
        {
            if( e.getKey().startsWith( prefix ) )
            {
                // With the prefix db., the key db.url becomes url. Keys that do not start with the
                // prefix are dropped, and the order is kept. An empty prefix copies every entry.
                result.put( e.getKey().substring( prefix.length() ), e.getValue() );
            }
        }
        return result;
    }
}
