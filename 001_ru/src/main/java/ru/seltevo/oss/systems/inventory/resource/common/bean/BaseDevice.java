package ru.seltevo.oss.systems.inventory.resource.common.bean;

/**
 * Устройство справочника устройств ядра, с типом из справочника типов устройств (DeviceType).
 */
public class BaseDevice
    extends Device<BaseDevice, DeviceType>
{
}
