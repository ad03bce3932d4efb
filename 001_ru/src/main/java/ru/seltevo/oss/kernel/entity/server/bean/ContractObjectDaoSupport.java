package ru.seltevo.oss.kernel.entity.server.bean;

/**
 * Параметры объектов договора: таблицы object_param_value_&lt;тип&gt; с колонками object_id, param_id, value.
 */
public class ContractObjectDaoSupport
    extends EntityAttrDaoSupport
{
    @Override
    public String idName()
    {
        return "object_id";
    }

    @Override
    public String typeName()
    {
        return "param_id";
    }

    @Override
    protected String table( AbstractEntityAttrDao<?> dao, String type )
    {
        return "object_param_value_" + type;
    }
}
