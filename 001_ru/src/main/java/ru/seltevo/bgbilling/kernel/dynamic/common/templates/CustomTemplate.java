/*
 * Serializable bean for a user-defined template, the GeneratorTemplate implementation that
 * supplies its extension. It also carries a title, a comment, the body text, creation and
 * modification dates, and the owning user id. DynamicCodeService reads, lists, stores and deletes
 * these objects by their int id.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

import java.io.Serializable;
import java.util.Date;

/**
 * Пользовательский шаблон: текст нового файла с расширением extension.
 */
public class CustomTemplate
    implements GeneratorTemplate, Serializable
{
    /**
     * The id defaults to -1 rather than 0 until setId is called, and the service methods
     * getTemplateById and deleteTepmlate look templates up by this value.
     */
    private int id = -1;
    private String title;
    private String comment;
    private String extension;
    private String data;
    private Date createDate;
    private Date lastModificationDate;
    private int userId;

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

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    @Override
    public String getExtension()
    {
        return extension;
    }

    public void setExtension( String extension )
    {
        this.extension = extension;
    }

    public String getData()
    {
        return data;
    }

    public void setData( String data )
    {
        this.data = data;
    }

    public Date getCreateDate()
    {
        return createDate;
    }

    public void setCreateDate( Date createDate )
    {
        this.createDate = createDate;
    }

    public Date getLastModificationDate()
    {
        return lastModificationDate;
    }

    public void setLastModificationDate( Date lastModificationDate )
    {
        this.lastModificationDate = lastModificationDate;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    /**
     * Any code that renders the template as text shows its title, and gets null when no title has
     * been set.
     */
    @Override
    public String toString()
    {
        return title;
    }
}
