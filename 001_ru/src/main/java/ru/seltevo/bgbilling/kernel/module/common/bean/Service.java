/*
 * Bean for one module service, linked to its module by moduleId; unit holds one of the codes in
 * the type comment, and activePeriod is the period during which the service is in effect.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Услуга модуля: единица измерения (10000 - штука, 20000 - секунда, 30000 - байт, 0 - нет),
 * признак использования, период действия и конфигурация.
 */
public class Service
    extends IdTitle
{
    private int moduleId;
    /**
     * Stored as a plain int with no check, so a code outside the listed set is kept as given.
     */
    private int unit;
    private boolean using;
    /**
     * Free text; this bean does not parse it.
     */
    private String config;
    private Period activePeriod;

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

    public Period getActivePeriod()
    {
        return activePeriod;
    }

    public void setActivePeriod( Period activePeriod )
    {
        this.activePeriod = activePeriod;
    }
}
