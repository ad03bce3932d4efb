package ru.seltevo.common.model;

/**
 * Объект с целочисленным идентификатором.
 */
public class Id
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
