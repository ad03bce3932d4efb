/*
 * Base value holding an integer code, with a helper that indexes a list of such objects by that
 * code.
 */
package ru.seltevo.common.model;

import java.io.Serializable;

/**
 * Объект с кодом.
 */
public class Id
    implements Serializable
{
    protected int id;

    public Id()
    {
    }

    public Id( int id )
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    /**
     * Объекты по их кодам (в порядке списка).
     */
    public static <T extends Id> java.util.Map<Integer, T> newMap( java.util.List<T> list )
    {
        java.util.Map<Integer, T> result = new java.util.LinkedHashMap<>();
        // LinkedHashMap keeps list order, and a repeated code replaces the value but keeps its
        // first position; for example, codes 3, 5, 3 give the keys 3, 5 with the second 3 as the
        // value.
        list.forEach( item -> result.put( item.getId(), item ) );
        return result;
    }
}
