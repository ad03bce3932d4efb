/*
 * Holds a true/false attribute value of an entity and reports the BOOLEAN type code.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Значение атрибута-флага.
 */
public class EntityAttrBoolean
    extends EntityAttr
{
    private boolean value;

    public EntityAttrBoolean()
    {
    }

    public EntityAttrBoolean( int entityId, int entitySpecAttrId, boolean value )
    {
        super( entityId, entitySpecAttrId );
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }

    public void setValue( boolean value )
    {
        this.value = value;
    }

    @Override
    public int getType()
    {
        return EntitySpecAttrType.BOOLEAN.getCode();
    }

    @Override
    public String toString()
    {
        // Rendered as "1" or "0" rather than "true"/"false".
        return value ? "1" : "0";
    }
}
