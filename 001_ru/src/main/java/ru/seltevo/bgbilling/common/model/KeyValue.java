/*
 * A serializable pair of strings. Both toString and getGuiTitle return the value, so lists show
 * the value while code works with the key.
 */
package ru.seltevo.bgbilling.common.model;

import java.io.Serializable;

/**
 * Пара строк ключ - значение; в списках показывается значение.
 */
public class KeyValue
    implements Serializable
{
    private String key;
    private String value;

    public KeyValue()
    {
    }

    public KeyValue( String key, String value )
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    /**
     * Returns null while no value is set.
     */
    @Override
    public String toString()
    {
        return value;
    }

    /**
     * Название для показа - значение.
     */
    public String getGuiTitle()
    {
        return value;
    }
}
