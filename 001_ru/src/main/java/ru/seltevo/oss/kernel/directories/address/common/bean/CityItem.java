package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Элемент адреса внутри города: район, квартал или улица.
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
