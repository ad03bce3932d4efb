package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Значения типа число; у договоров и объектов договоров такого типа нет.
 */
public abstract class EntityAttrIntDao
    extends EntityAttrDefaultDao<EntityAttr>
{
    protected EntityAttrIntDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
    {
        super( con, entityAttrDao, table );
    }
}
