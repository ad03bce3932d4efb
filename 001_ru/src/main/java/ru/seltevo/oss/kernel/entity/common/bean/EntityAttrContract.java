/*
 * Holds a contract-reference attribute value: the contract code in value and its display title,
 * reporting the CONTRACT type code.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Значение атрибута-ссылки на договор: код договора и его номер.
 */
public class EntityAttrContract
    extends EntityAttr
{
    private int value;
    private String title;

    public EntityAttrContract()
    {
    }

    public EntityAttrContract( int entityId, int entitySpecAttrId, int value, String title )
    {
        super( entityId, entitySpecAttrId );
        this.value = value;
        this.title = title;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue( int value )
    {
        this.value = value;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    @Override
    public int getType()
    {
        return EntitySpecAttrType.CONTRACT.getCode();
    }

    @Override
    public String toString()
    {
        // Text comes from the title alone, so a code with no title renders as an empty string; a
        // null title gives "" rather than "null".
        return title != null ? title : "";
    }
}
