package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

/**
 * Значение переменной тарифного плана (id - код переменной) на тарифе договора; value null - берётся значение по умолчанию.
 */
public class ContractTariffVar
{
    private int id;
    private int contractTariffId;
    private String title;
    private String value;
    private String defaultValue;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public int getContractTariffId()
    {
        return contractTariffId;
    }

    public void setContractTarifffId( int contractTariffId )
    {
        this.contractTariffId = contractTariffId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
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
