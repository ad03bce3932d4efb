package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Элемент справочника адресов внутри города: район, квартал, улица.
 */
public class CityItem
    extends IdTitle
{
    private City city;

    public City getCity()
    {
        return city;
    }

    public void setCity( City city )
    {
        this.city = city;
    }
}
