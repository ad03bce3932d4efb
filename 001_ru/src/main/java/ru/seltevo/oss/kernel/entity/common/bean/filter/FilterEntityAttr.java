package ru.seltevo.oss.kernel.entity.common.bean.filter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Условие поиска сущностей по значению атрибута: атрибуты, в которых ищется значение (пусто - в любом атрибуте типа).
 */
@XmlAccessorType( XmlAccessType.FIELD )
public abstract class FilterEntityAttr
    implements Serializable
{
    private List<Integer> entitySpecAttrIds;

    protected FilterEntityAttr()
    {
    }

    protected FilterEntityAttr( Collection<Integer> entitySpecAttrIds )
    {
        this.entitySpecAttrIds = entitySpecAttrIds != null ? new ArrayList<>( entitySpecAttrIds ) : null;
    }

    public List<Integer> getEntitySpecAttrIds()
    {
        return entitySpecAttrIds;
    }
}
