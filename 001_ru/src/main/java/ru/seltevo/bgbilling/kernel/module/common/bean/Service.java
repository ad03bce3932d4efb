package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Услуга модуля: единица измерения (10000 - штука, 20000 - секунда, 30000 - байт, 0 - нет),
 * признак использования и конфигурация.
 */
public class Service
    extends IdTitle
{
    private int moduleId;
    private int unit;
    private boolean using;
    private String config;

    public int getModuleId()
    {
        return moduleId;
    }

    public void setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
    }

    public int getUnit()
    {
        return unit;
    }

    public void setUnit( int unit )
    {
        this.unit = unit;
    }

    public boolean isUsing()
    {
        return using;
    }

    public void setUsing( boolean using )
    {
        this.using = using;
    }

    public String getConfig()
    {
        return config;
    }

    public void setConfig( String config )
    {
        this.config = config;
    }
}
