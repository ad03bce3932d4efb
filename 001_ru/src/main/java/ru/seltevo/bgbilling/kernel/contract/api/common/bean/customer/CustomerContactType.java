package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

/**
 * Вид контактов клиента; в данных клиента - список под customer/contact/&lt;имя в нижнем регистре&gt;.
 */
public enum CustomerContactType
{
    PHONE( "phone", "Телефоны" ),
    HOME_PHONE( "home_phone", "Домашние телефоны" ),
    EMAIL( "email", "E-mail" );

    public final String key;
    private final String description;

    CustomerContactType( String key, String description )
    {
        this.key = key;
        this.description = description;
    }

    public String description()
    {
        return description;
    }
}
