/*
 * Bean for a device type: id and title from IdTitle, the manager class name, the entity spec id
 * for its devices and a config text.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип устройства: класс менеджера устройства (динамический класс), спецификация атрибутов устройств этого типа и конфигурация, общая для устройств типа.
 */
public class DeviceType
    extends IdTitle
{
    private String deviceManagerClass;
    private int deviceEntitySpecId;
    private String config;

    public String getDeviceManagerClass()
    {
        return deviceManagerClass;
    }

    public void setDeviceManagerClass( String deviceManagerClass )
    {
        this.deviceManagerClass = deviceManagerClass;
    }

    public int getDeviceEntitySpecId()
    {
        return deviceEntitySpecId;
    }

    public void setDeviceEntitySpecId( int deviceEntitySpecId )
    {
        this.deviceEntitySpecId = deviceEntitySpecId;
    }

    public String getConfig()
    {
        return config;
    }

    public void setConfig( String config )
    {
        this.config = config;
    }

    /**
     * The no-argument constructor lets the web service's XML binding create the type; the other
     * constructor sets id and title at once.
     */
    public DeviceType()
    {
    }

    public DeviceType( int id, String title )
    {
        super( id, title );
    }
}
