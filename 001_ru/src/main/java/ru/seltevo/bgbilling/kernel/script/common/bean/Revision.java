/*
 * Serializable data holder for one saved version: id, save time and the name of the user who saved
 * it. ScriptLibraryDao sets id to the library's own id, and sets userName to the user's name or,
 * when that user is unknown, to the numeric id as text.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * Версия скрипта: код, время сохранения и кто сохранил.
 */
public class Revision
    implements Serializable
{
    private int id;
    private Date timeRevision;
    private String userName;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public Date getTimeRevision()
    {
        return timeRevision;
    }

    public void setTimeRevision( Date timeRevision )
    {
        this.timeRevision = timeRevision;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName( String userName )
    {
        this.userName = userName;
    }
}
