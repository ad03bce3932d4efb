/*
 * Plain bean carrying one module configuration version between ConfigService and ModuleConfigDao.
 * The text field is filled only when a single version is fetched.
 */
package ru.seltevo.bgbilling.kernel.config.common.bean;

import java.util.Date;

/**
 * Конфигурация модуля: текст настроек с названием; активна одна конфигурация модуля.
 */
public class ConfigData
{
    /**
     * -1 marks a version not yet stored. ModuleConfigDao.update inserts for any id <= 0 and then
     * writes the generated id back here.
     */
    private int id = -1;
    private int moduleId;
    private String title;
    /**
     * Null in lists, because ModuleConfigDao.list skips the text; a null is stored as "".
     */
    private String config;
    private boolean active;
    /**
     * On update the DAO ignores this and stamps the current time; on insert it is used if set.
     */
    private Date lastEdited;
    /**
     * Title of the editing user, taken from the joined user table; null when no user row matches.
     */
    private String userName;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public void setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getConfig()
    {
        return config;
    }

    public void setConfig( String config )
    {
        this.config = config;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive( boolean active )
    {
        this.active = active;
    }

    public Date getLastEdited()
    {
        return lastEdited;
    }

    public void setLastEdited( Date lastEdited )
    {
        this.lastEdited = lastEdited;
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
