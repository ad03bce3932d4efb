/*
 * Plain bean carrying the name and description of one device manager method, as
 * DeviceService.deviceManagerMethodList returns them.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

/**
 * Метод менеджера устройства, доступный для вызова: имя и описание (сигнатура).
 */
public class DeviceManagerMethod
{
    private String name;
    private String description;

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }
}
