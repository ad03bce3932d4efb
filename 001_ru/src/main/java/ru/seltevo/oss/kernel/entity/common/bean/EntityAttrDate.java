/*
 * Holds a date attribute value of an entity and reports the DATE type code.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.Date;

import ru.seltevo.common.TimeUtils;

/**
 * Значение атрибута-даты.
 */
public class EntityAttrDate
    extends EntityAttr
{
    private Date value;

    public EntityAttrDate()
    {
    }

    public EntityAttrDate( int entityId, int entitySpecAttrId, Date value )
    {
        super( entityId, entitySpecAttrId );
        this.value = value;
    }

    public Date getValue()
    {
        return value;
    }

    public void setValue( Date value )
    {
        this.value = value;
    }

    @Override
    public int getType()
    {
        return EntitySpecAttrType.DATE.getCode();
    }

    @Override
    public String toString()
    {
        // The text form is whatever TimeUtils.formatDate returns for the stored date, null
        // included, so its format rules apply here.
        return TimeUtils.formatDate( value );
    }
}
