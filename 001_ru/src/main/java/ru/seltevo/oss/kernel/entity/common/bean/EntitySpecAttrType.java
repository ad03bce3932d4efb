package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Тип атрибута сущности; коды совпадают с типами параметров договора.
 */
public enum EntitySpecAttrType
{
    TEXT( 1 ),
    ADDRESS( 2 ),
    EMAIL( 3 ),
    /** обслуживание договора: значений-атрибутов нет */
    SERVICING_PERSON( 4 ),
    BOOLEAN( 5 ),
    DATE( 6 ),
    LIST( 7 ),
    CONTRACT( 8 ),
    PHONE( 9 ),
    /** разделитель в списке параметров: значений нет */
    SEPARATOR( 10 ),
    MULTILIST( 11 ),
    INT( 12 ),
    HOUSE( 13 );

    private final int code;

    EntitySpecAttrType( int code )
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Тип по коду; неизвестный код - null.
     */
    public static EntitySpecAttrType getEntitySpecAttrType( int code )
    {
        for( EntitySpecAttrType type : values() )
        {
            if( type.code == code )
            {
                return type;
            }
        }
        return null;
    }
}
