/*
 * Mutable serializable pair of a key and a value with bean accessors; neither part is checked for
 * null.
 */
package ru.seltevo.common.model;

import java.io.Serializable;

/**
 * Пара ключ - значение.
 */
public class KeyValue<K, V>
    implements Serializable
{
    private K key;
    private V value;

    public KeyValue()
    {
    }

    public KeyValue( K key, V value )
    {
        this.key = key;
        this.value = value;
    }

    public K getKey()
    {
        return key;
    }

    public void setKey( K key )
    {
        this.key = key;
    }

    public V getValue()
    {
        return value;
    }

    public void setValue( V value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        // Only the value is shown as text, so a null value prints as "null" rather than throwing.
        return String.valueOf( value );
    }
}
