/*
 * Carries one row of the entity attribute table: the entity, the spec attribute that defines the
 * row, and the entity's value for it. Only the value can change after construction.
 */
package ru.seltevo.oss.kernel.entity.client.table;

import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * Строка таблицы атрибутов: атрибут спецификации и его значение у сущности (null - значения нет).
 */
public class EntityAttrEntry
{
    private final Entity entity;
    private final EntitySpecAttr specAttr;
    /**
     * Null when the entity has no value for this attribute; setting it to null is how clearing a
     * cell drops the attribute.
     */
    private EntityAttr attr;

    public EntityAttrEntry( Entity entity, EntitySpecAttr specAttr, EntityAttr attr )
    {
        this.entity = entity;
        this.specAttr = specAttr;
        this.attr = attr;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public EntitySpecAttr getSpecAttr()
    {
        return specAttr;
    }

    public EntityAttr getAttr()
    {
        return attr;
    }

    public void setAttr( EntityAttr attr )
    {
        this.attr = attr;
    }
}
