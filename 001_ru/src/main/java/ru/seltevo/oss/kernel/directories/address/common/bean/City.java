package ru.seltevo.oss.kernel.directories.address.common.bean;

import jakarta.xml.bind.annotation.XmlTransient;

import ru.seltevo.common.model.IdTitle;

/**
 * Город. Страна (country) не передаётся с сервера: клиент заполняет её сам по countryId.
 */
public class City
    extends IdTitle
{
    private int countryId;
    private Country country;

    public int getCountryId()
    {
        return countryId;
    }

    public void setCountryId( int countryId )
    {
        this.countryId = countryId;
    }

    @XmlTransient
    public Country getCountry()
    {
        return country;
    }

    public void setCountry( Country country )
    {
        this.country = country;
    }
}
