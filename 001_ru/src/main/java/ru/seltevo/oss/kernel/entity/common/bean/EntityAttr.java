package ru.seltevo.oss.kernel.entity.common.bean;

import java.io.Serializable;

/**
 * Значение атрибута сущности: код сущности (договора, объекта) и код атрибута (параметра).
 */
public class EntityAttr
    implements Serializable
{
    protected int entityId;
    protected int entitySpecAttrId;

    public EntityAttr()
    {
    }

    public EntityAttr( int entityId, int entitySpecAttrId )
    {
        this.entityId = entityId;
        this.entitySpecAttrId = entitySpecAttrId;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public void setEntityId( int entityId )
    {
        this.entityId = entityId;
    }

    public int getEntitySpecAttrId()
    {
        return entitySpecAttrId;
    }

    public void setEntitySpecAttrId( int entitySpecAttrId )
    {
        this.entitySpecAttrId = entitySpecAttrId;
    }
}
