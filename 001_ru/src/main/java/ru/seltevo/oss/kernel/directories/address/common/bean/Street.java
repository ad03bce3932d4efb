package ru.seltevo.oss.kernel.directories.address.common.bean;

/**
 * Улица.
 */
public class Street
    extends CityItem
{
}
