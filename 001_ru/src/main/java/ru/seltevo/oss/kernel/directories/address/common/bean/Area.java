package ru.seltevo.oss.kernel.directories.address.common.bean;

/**
 * Район.
 */
public class Area
    extends CityItem
{
}
