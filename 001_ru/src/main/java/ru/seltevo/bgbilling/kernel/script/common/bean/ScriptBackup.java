/*
 * Serializable data holder for one stored copy of a script. It adds the script id, the script
 * type, title, comment and text to Revision's fields. ScriptLibraryDao fills the inherited id with
 * the backup row's own id and the revision time with the row's save time.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

/**
 * Резервная копия скрипта type (2 - библиотека скриптов) с кодом scriptId.
 */
public class ScriptBackup
    extends Revision
{
    /**
     * Id of the copied script; together with type, it selects the copies returned by listBackup.
     */
    private int scriptId;
    private int type;
    private String title;
    private String comment;
    private String script;

    public int getScriptId()
    {
        return scriptId;
    }

    public void setScriptId( int scriptId )
    {
        this.scriptId = scriptId;
    }

    public int getType()
    {
        return type;
    }

    public void setType( int type )
    {
        this.type = type;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public String getScript()
    {
        return script;
    }

    public void setScript( String script )
    {
        this.script = script;
    }
}
