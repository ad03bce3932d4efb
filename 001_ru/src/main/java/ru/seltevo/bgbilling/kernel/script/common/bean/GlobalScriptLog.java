/*
 * Data holder for one log entry of a global script: when it was written, the title of the script
 * it belongs to, and the log text.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.util.Date;

/**
 * Запись лога выполнения скрипта: когда, название и текст лога.
 */
public class GlobalScriptLog
{
    private Date date;
    private String title;
    private String data;

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getData()
    {
        return data;
    }

    public void setData( String data )
    {
        this.data = data;
    }
}
