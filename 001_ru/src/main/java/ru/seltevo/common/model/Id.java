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
}
