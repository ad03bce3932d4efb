/*
 * Maps each contract parameter type code to the table that holds its values and to a display
 * title. getType scans values() in declaration order and returns the first constant with the code,
 * or TYPE_UNKNOWN when none has it. TYPE_UNKNOWN and TYPE_SEPARATOR carry a null table name.
 */
package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

/**
 * Тип параметра договора: код типа и таблица значений.
 */
public enum ContractParameterPrefType
{
    TYPE_ADDRESS( 2, "contract_parameter_type_2" ),
    TYPE_UNKNOWN( 0, null, "неизвестный" ),
    TYPE_TEXT( 1, "contract_parameter_type_1", "текст" ),
    TYPE_EMAIL( 3, "contract_parameter_type_3", "e-mail" ),
    TYPE_SERVICING_PERSON( 4, "contract_parameter_type_4", "обслуживание договора" ),
    TYPE_FLAG( 5, "contract_parameter_type_5", "флаг" ),
    TYPE_DATE( 6, "contract_parameter_type_6", "дата" ),
    TYPE_LIST( 7, "contract_parameter_type_7", "список" ),
    TYPE_CONTRACT_REF( 8, "contract_parameter_type_8", "договор" ),
    TYPE_PHONE( 9, "contract_parameter_type_phone", "телефон" ),
    TYPE_SEPARATOR( 10, null, "разделитель" ),
    TYPE_MULTILIST( 11, "contract_parameter_type_multilist", "мультисписок" );

    private final int id;
    private final String tableName;

    ContractParameterPrefType( int id, String tableName )
    {
        this.id = id;
        this.tableName = tableName;
    }

    public int getId()
    {
        return id;
    }

    public String getTableName()
    {
        return tableName;
    }

    /**
     * The field initializer runs inside the two-argument constructor, so TYPE_ADDRESS, built
     * without a title, keeps this default, while the three-argument constructor overwrites it
     * after this( id, tableName ) returns.
     */
    private String title = "адрес";

    ContractParameterPrefType( int id, String tableName, String title )
    {
        this( id, tableName );
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Тип по коду; неизвестный код - TYPE_UNKNOWN.
     */
    public static ContractParameterPrefType getType( int id )
    {
        // Linear search over the twelve constants; code 0 finds TYPE_UNKNOWN itself, and a code
        // such as 42 falls through to the same result.
        for( ContractParameterPrefType type : values() )
        {
            if( type.id == id )
            {
                return type;
            }
        }
        return TYPE_UNKNOWN;
    }
}
