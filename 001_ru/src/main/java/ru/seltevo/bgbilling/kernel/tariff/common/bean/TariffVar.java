/*
 * Plain bean for one tariff plan variable. Its type is a TariffVarType, whose getType gives the
 * kind of value: text, long or list.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

/**
 * Переменная тарифного плана: модуль (0 - любой), тип, название и значение по умолчанию.
 */
public class TariffVar
{
    private int id;
    /**
     * The id of the owning plan; it and id are set only through setters, with no checks.
     */
    private int tariffPlanId;
    private int moduleId;
    /**
     * Null until set; nothing here falls back to a default type.
     */
    private TariffVarType type;
    private String title;
    private String defaultValue;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public int getTariffPlanId()
    {
        return tariffPlanId;
    }

    public void setTariffPlanId( int tariffPlanId )
    {
        this.tariffPlanId = tariffPlanId;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public void setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
    }

    public TariffVarType getType()
    {
        return type;
    }

    public void setType( TariffVarType type )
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

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue( String defaultValue )
    {
        this.defaultValue = defaultValue;
    }
}
