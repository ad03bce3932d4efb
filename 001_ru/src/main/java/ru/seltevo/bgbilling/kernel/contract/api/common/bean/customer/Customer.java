/*
 * Mutable bean for a customer: its code through Id, a type, the raw JSON data text and a contract
 * count. The nested field enums give fixed key paths into that JSON: each constructor prefixes its
 * short key with the section path, so key() returns a full slash-separated path and description()
 * returns a Russian display label. CustomerType maps the short codes fiz and jur to the two
 * customer kinds.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

import ru.seltevo.common.model.Id;

/**
 * Клиент: тип (физическое или юридическое лицо), данные в JSON ({"customer": {"fiz"|"jur": {...}, "contact": {...}, "properties": {...}}})
 * и число договоров, привязанных к нему сейчас. Ключи полей - пути в этом JSON.
 */
public class Customer
    extends Id
{
    private CustomerType customerType;
    /**
     * Stored as unparsed JSON text; nothing here checks its shape.
     */
    private String data;
    /**
     * Only what setContractCount stored; nothing here recounts it.
     */
    private int contractCount;

    public CustomerType getCustomerType()
    {
        return customerType;
    }

    public void setCustomerType( CustomerType customerType )
    {
        this.customerType = customerType;
    }

    public String getData()
    {
        return data;
    }

    public void setData( String data )
    {
        this.data = data;
    }

    public int getContractCount()
    {
        return contractCount;
    }

    public void setContractCount( int contractCount )
    {
        this.contractCount = contractCount;
    }

    public enum CustomerType
    {
        FIZ_CUSTOMER( "fiz" ),
        JUR_CUSTOMER( "jur" );

        private final String type;

        CustomerType( String type )
        {
            this.type = type;
        }

        public String getType()
        {
            return type;
        }

        /**
         * Тип по коду; неизвестный код - null.
         */
        public static CustomerType defineType( String type )
        {
            // Linear scan comparing each stored code with equals, so the match is case-sensitive:
            // "jur" gives JUR_CUSTOMER and "JUR" gives null. A null argument also ends in null,
            // because equals(null) is false.
            for( CustomerType value : values() )
            {
                if( value.type.equals( type ) )
                {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Поля юридического лица.
     */
    public enum CustomerJur
    {
        NAME( "name", "Наименование" ),
        INN( "inn", "ИНН" ),
        KPP( "kpp", "КПП" ),
        OGRN( "ogrn", "ОГРН" ),
        ADDRESS( "address", "Юридический адрес" );

        private final String key;
        private final String description;

        CustomerJur( String key, String description )
        {
            // The stored key is the full path, not the short name: INN becomes /customer/jur/inn,
            // so callers pass key() as is and must not prepend the section again.
            this.key = "/customer/jur/" + key;
            this.description = description;
        }

        public String key()
        {
            return key;
        }

        public String description()
        {
            return description;
        }
    }

    /**
     * Банк юридического лица.
     */
    public enum CustomerJurBank
    {
        ACCOUNT( "account", "Р/с" ),
        BIK( "bik", "БИК" );

        private final String key;
        private final String description;

        CustomerJurBank( String key, String description )
        {
            // Bank fields nest one level deeper: BIK gives /customer/jur/bank/bik.
            this.key = "/customer/jur/bank/" + key;
            this.description = description;
        }

        public String key()
        {
            return key;
        }

        public String description()
        {
            return description;
        }
    }

    /**
     * Руководитель юридического лица.
     */
    public enum CustomerJurDirector
    {
        POSITION( "position", "Должность" ),
        NAME( "name", "ФИО" ),
        REASON( "reason", "Действует на основании" );

        private final String key;
        private final String description;

        CustomerJurDirector( String key, String description )
        {
            // NAME here gives /customer/jur/director/name, distinct from CustomerJur.NAME's
            // /customer/jur/name.
            this.key = "/customer/jur/director/" + key;
            this.description = description;
        }

        public String key()
        {
            return key;
        }

        public String description()
        {
            return description;
        }
    }

    /**
     * Поля физического лица.
     */
    public enum CustomerFiz
    {
        LAST_NAME( "last_name", "Фамилия" ),
        FIRST_NAME( "first_name", "Имя" ),
        MIDDLE_NAME( "middle_name", "Отчество" ),
        BIRTHDAY( "birthday", "Дата рождения" ),
        INN( "inn", "ИНН" );

        private final String key;
        private final String description;

        CustomerFiz( String key, String description )
        {
            // CustomerFiz.INN gives /customer/fiz/inn while CustomerJur.INN gives
            // /customer/jur/inn, so the two never collide.
            this.key = "/customer/fiz/" + key;
            this.description = description;
        }

        public String key()
        {
            return key;
        }

        public String description()
        {
            return description;
        }
    }

    /**
     * Документы физического лица: паспорт РФ - объект с полями series и number.
     */
    public enum CustomerFizDocument
    {
        PASSPORT_RF( "passport_rf", "Паспорт РФ" ),
        /**
         * The short key already contains a slash, so the path reaches inside the passport object:
         * /customer/fiz/document/passport_rf/number. PASSPORT_RF addresses the whole object.
         */
        PASSPORT_RF_NUMBER( "passport_rf/number", "Номер паспорта" );

        private final String key;
        private final String description;

        CustomerFizDocument( String key, String description )
        {
            this.key = "/customer/fiz/document/" + key;
            this.description = description;
        }

        public String key()
        {
            return key;
        }

        public String description()
        {
            return description;
        }
    }
}
