/*
 * Mutable bean for one extra customer property: key, type and title describe the property, and
 * value holds this customer's value. Each field has a plain getter and setter.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

/**
 * Дополнительное свойство клиента из настройки customer.properties.keys: ключ, тип, название и значение.
 */
public class CustomerPropertyParam
{
    private String key;
    private String type;
    private String title;
    /**
     * Kept as a String whatever the type field says; no conversion happens here.
     */
    private String value;

    public String getKey()
    {
        return key;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    public String getType()
    {
        return type;
    }

    public void setType( String type )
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

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }
}
