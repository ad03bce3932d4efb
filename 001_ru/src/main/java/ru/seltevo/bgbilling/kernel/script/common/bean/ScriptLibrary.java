/*
 * Serializable data holder for a script library: id, name, title, code text and latest Revision.
 * Beans from ScriptLibraryDao.pureList() carry only id, name and title, leaving script and
 * revision null, while get() fills every field.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.io.Serializable;

/**
 * Библиотека скриптов: имя, описание, код и последняя версия.
 */
public class ScriptLibrary
    implements Serializable
{
    private int id;
    /**
     * The name is written to the database only when the library is inserted;
     * ScriptLibraryDao.update leaves it unchanged afterwards.
     */
    private String name;
    private String title;
    private String script;
    private Revision revision;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getScript()
    {
        return script;
    }

    public void setScript( String script )
    {
        this.script = script;
    }

    public Revision getRevision()
    {
        return revision;
    }

    public void setRevision( Revision revision )
    {
        this.revision = revision;
    }
}
