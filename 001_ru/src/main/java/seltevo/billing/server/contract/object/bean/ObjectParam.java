/*
 * Plain holder for one object_param row, filled and saved by ParamManager; typeId chooses the
 * value table in ParamValueManager.
 */
package seltevo.billing.server.contract.object.bean;

/**
 * Параметр объектов договоров: тип (1 - текст, 2 - список, 3 - дата, 4 - адрес, 5 - флаг), комментарий, ведение истории.
 */
public class ObjectParam
{
    private int id;
    private String title;
    private int typeId;
    /**
     * ParamManager saves a null comment as an empty string.
     */
    private String comment;
    /**
     * Stored as the integer 1 or 0, and any positive stored value reads back as true. When it is
     * true, updateParamValue logs each value change.
     */
    private boolean history;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public void setTypeId( int typeId )
    {
        this.typeId = typeId;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public boolean isHistory()
    {
        return history;
    }

    public void setHistory( boolean history )
    {
        this.history = history;
    }
}
