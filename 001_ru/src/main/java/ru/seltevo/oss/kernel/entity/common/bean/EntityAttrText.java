/*
 * Holds a plain text attribute value of an entity and reports the TEXT type code.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Текстовое значение атрибута.
 */
public class EntityAttrText
    extends EntityAttr
{
    private String value;

    public EntityAttrText()
    {
    }

    public EntityAttrText( int entityId, int entitySpecAttrId, String value )
    {
        super( entityId, entitySpecAttrId );
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    @Override
    public int getType()
    {
        return EntitySpecAttrType.TEXT.getCode();
    }

    @Override
    public String toString()
    {
        // A null value renders as an empty string.
        return value != null ? value : "";
    }
}
