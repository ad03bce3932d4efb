package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

/**
 * Условия выборки дерева устройств: поля вкладки фильтра "Общее" и фильтры по атрибутам устройств.
 * Пустая строка, тип меньше 0, период 0 и пустой набор групп - без условия.
 */
public class DeviceTreeFilter
{
    private List<FilterEntityAttr> entityFilter = new ArrayList<>();

    /**
     * Часть идентификатора устройства.
     */
    private String identifier;

    /**
     * Часть хоста/порта устройства.
     */
    private String host;

    /**
     * Тип устройства: 0 - папка, меньше 0 - любой.
     */
    private int deviceTypeId = -1;

    /**
     * Период действия устройства на сегодня: 0 - любой, 1 - активный, 2 - неактивный.
     */
    private int deviceActive;

    /**
     * Группы устройства: устройство хотя бы в одной из них.
     */
    private Set<Integer> deviceGroupIds = new HashSet<>();

    public List<FilterEntityAttr> getEntityFilter()
    {
        return entityFilter;
    }

    public void setEntityFilter( List<FilterEntityAttr> entityFilter )
    {
        this.entityFilter = entityFilter;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier( String identifier )
    {
        this.identifier = identifier;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost( String host )
    {
        this.host = host;
    }

    public int getDeviceTypeId()
    {
        return deviceTypeId;
    }

    public void setDeviceTypeId( int deviceTypeId )
    {
        this.deviceTypeId = deviceTypeId;
    }

    public int getDeviceActive()
    {
        return deviceActive;
    }

    public void setDeviceActive( int deviceActive )
    {
        this.deviceActive = deviceActive;
    }

    public Set<Integer> getDeviceGroupIds()
    {
        return deviceGroupIds;
    }

    public void setDeviceGroupIds( Set<Integer> deviceGroupIds )
    {
        this.deviceGroupIds = deviceGroupIds;
    }
}
