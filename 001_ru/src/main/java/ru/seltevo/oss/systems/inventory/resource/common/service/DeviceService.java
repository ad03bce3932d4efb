package ru.seltevo.oss.systems.inventory.resource.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.ConfigParameter;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;
import ru.seltevo.oss.systems.inventory.resource.common.bean.BaseDevice;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceManagerMethod;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceTreeFilter;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

/**
 * Веб-сервис устройств: дерево устройств, их типы и группы.
 */
@WebService
@XmlSeeAlso( { BaseDevice.class, FilterEntityAttrAddress.class } )
public interface DeviceService<D extends Device<?, ?>, T extends DeviceType>
{
    /**
     * Корень дерева групп (код 0) с группами верхнего уровня в children.
     */
    DeviceGroup deviceGroupRoot()
        throws BGException;

    DeviceGroup deviceGroupGet( @WebParam( name = "id" ) int id )
        throws BGException;

    void deviceGroupDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Создание (код 0) или изменение группы; возвращает код.
     */
    int deviceGroupUpdate( @WebParam( name = "deviceGroup" ) DeviceGroup deviceGroup )
        throws BGException;

    List<T> deviceTypeList()
        throws BGException;

    List<IdTitle> deviceTypeTitleList()
        throws BGException;

    T deviceTypeGet( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Тип, который используют устройства, удалить нельзя.
     */
    void deviceTypeDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    int deviceTypeUpdate( @WebParam( name = "deviceType" ) T deviceType )
        throws BGException;

    /**
     * Корень дерева устройств (код 0) с устройствами, подходящими под фильтр; устройство без найденного родителя - на верхнем уровне.
     */
    D deviceRoot( @WebParam( name = "deviceTreeFilter" ) DeviceTreeFilter deviceTreeFilter )
        throws BGException;

    /**
     * Устройство с атрибутами или null.
     */
    D deviceGet( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Создание (код 0 и меньше) или изменение устройства с группами и атрибутами; возвращает код.
     */
    int deviceUpdate( @WebParam( name = "device" ) D device )
        throws BGException;

    /**
     * Перенос устройств ids в устройство parentId (0 - на верхний уровень).
     */
    void deviceMove( @WebParam( name = "parentId" ) int parentId, @WebParam( name = "ids" ) Set<Integer> ids )
        throws BGException;

    void deviceDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    List<D> deviceList( @WebParam( name = "deviceTypeId" ) int deviceTypeId )
        throws BGException;

    /**
     * Конфигурация устройства с учётом родительских устройств и типов: значения ключей устройства перекрывают значения родителей.
     */
    String deviceConfigPreview( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Методы менеджера устройств типа.
     */
    List<DeviceManagerMethod> deviceManagerMethodList( @WebParam( name = "deviceTypeId" ) int deviceTypeId )
        throws BGException;

    /**
     * Параметры конфигурации, которые понимает класс className (его configParameterList()).
     */
    List<ConfigParameter> configParameterList( @WebParam( name = "className" ) String className )
        throws BGException, BGMessageException;
}
