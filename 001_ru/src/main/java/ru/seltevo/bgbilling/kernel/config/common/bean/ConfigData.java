package ru.seltevo.bgbilling.kernel.config.common.bean;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Версия конфигурации модуля: текст настроек, признак активной, дата и автор последней правки.
 */
public class ConfigData
    extends IdTitle
{
    private int moduleId;
    private String config;
    private boolean active;
    private Date lastEdited;
    private String userName;

    public int getModuleId()
    {
        return moduleId;
    }

    public void setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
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
