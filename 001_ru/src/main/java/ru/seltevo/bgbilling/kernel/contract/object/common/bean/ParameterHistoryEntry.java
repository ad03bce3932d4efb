/*
 * Holds one history record of a parameter value as a plain mutable bean: the value as text, the
 * time it changed and who changed it. Every field stays null until its setter is called.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.Date;

/**
 * Запись истории значения параметра: значение, время изменения и кто изменил.
 */
public class ParameterHistoryEntry
{
    private String value;
    private Date date;
    private String user;

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser( String user )
    {
        this.user = user;
    }
}
