package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Значения типа дом справочника; у договоров и объектов договоров такого типа нет.
 */
public abstract class EntityAttrHouseDao
    extends EntityAttrDefaultDao<EntityAttr>
{
    protected EntityAttrHouseDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
    {
        super( con, entityAttrDao, table );
    }
}
