package ru.seltevo.common.model;

/**
 * Объект с кодом и наименованием.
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

    @Override
    public String toString()
    {
        return title;
    }

    /**
     * Наименование с кодом для сообщений: "название [#код]".
     */
    public String getGuiTitle()
    {
        return title + " [#" + getId() + "]";
    }

    /**
     * Код и наименование модуля.
     */
    public static IdTitle toIdTitle( ru.seltevo.bgbilling.kernel.module.common.bean.BGModule module )
    {
        return new IdTitle( module.getId(), module.getTitle() );
    }


    /**
     * Код и название элемента как простой IdTitle.
     */
    public IdTitle toIdTitle()
    {
        return new IdTitle( id, title );
    }
}
