package ru.seltevo.common.model;

/**
 * Объект с идентификатором и наименованием.
 */
public class IdTitle
    extends Id
{
    protected String title;

    public IdTitle()
    {
    }

    public IdTitle( int id, String title )
    {
        super( id );
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    /**
     * Lists and combo boxes show the title.
     */
    @Override
    public String toString()
    {
        return title;
    }
}
