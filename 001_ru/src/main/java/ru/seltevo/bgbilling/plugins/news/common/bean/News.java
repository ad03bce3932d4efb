/*
 * Bean for one news item: the id from the Id base class plus a date, title and body set through
 * plain accessors. NewsManager fills it from the news table.
 */
package ru.seltevo.bgbilling.plugins.news.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Новость для абонентов: дата, заголовок, текст.
 */
public class News
    extends Id
{
    /**
     * Holds the dt column, the day from which the item is shown.
     */
    private Date date;
    private String title;
    private String body;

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

    public String getBody()
    {
        return body;
    }

    public void setBody( String body )
    {
        this.body = body;
    }
}
