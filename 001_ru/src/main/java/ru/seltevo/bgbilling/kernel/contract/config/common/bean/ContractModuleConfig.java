/*
 * Holds one contract setting row as three strings: the contract's title, the setting key and its
 * value. It is built either empty and filled through setters, or all at once.
 */
package ru.seltevo.bgbilling.kernel.contract.config.common.bean;

/**
 * Настройка договора в модуле: номер договора, ключ и значение.
 */
public class ContractModuleConfig
{
    private String contractTitle;
    private String key;
    private String value;

    public ContractModuleConfig()
    {
    }

    /**
     * Argument order is title, key, value, the same order as the columns read by the search query.
     */
    public ContractModuleConfig( String contractTitle, String key, String value )
    {
        this.contractTitle = contractTitle;
        this.key = key;
        this.value = value;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public void setContractTitle( String contractTitle )
    {
        this.contractTitle = contractTitle;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }
}
