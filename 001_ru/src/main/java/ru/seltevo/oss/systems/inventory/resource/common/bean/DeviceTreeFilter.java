package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.ArrayList;
import java.util.List;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

/**
 * Условия выборки дерева устройств: фильтры по атрибутам устройств.
 */
public class DeviceTreeFilter
{
    private List<FilterEntityAttr> entityFilter = new ArrayList<>();

    public List<FilterEntityAttr> getEntityFilter()
    {
        return entityFilter;
    }

    public void setEntityFilter( List<FilterEntityAttr> entityFilter )
    {
        this.entityFilter = entityFilter;
    }
}
