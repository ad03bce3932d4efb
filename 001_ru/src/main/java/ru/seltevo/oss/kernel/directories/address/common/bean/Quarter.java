package ru.seltevo.oss.kernel.directories.address.common.bean;

/**
 * Квартал.
 */
public class Quarter
    extends CityItem
{
}
