/*
 * Carries address search criteria for entity attributes: city and street ids, house number and
 * fraction, entrance, flat and room, plus the attribute ids inherited from FilterEntityAttr. All
 * fields are final and are set only through the full constructor, which the protected no-argument
 * one also calls.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.util.Collection;

/**
 * Поиск по адресу: город, улица, дом с дробью, подъезд, квартира, комната; незаданная часть (0 или пусто) подходит к любому адресу.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class FilterEntityAttrAddress
    extends FilterEntityAttr
{
    private final int cityId;
    private final int streetId;
    private final String house;
    private final String frac;
    private final int pod;
    private final String flat;
    private final String room;

    /**
     * Для передачи в веб-сервисе.
     */
    protected FilterEntityAttrAddress()
    {
        // All fields are final, so this delegates with null attribute ids, zero ids and null
        // strings, giving a filter in which no address part is set.
        this( null, 0, 0, null, null, 0, null, null );
    }

    public FilterEntityAttrAddress( Collection<Integer> entitySpecAttrIds, int cityId, int streetId, String house, String frac, int pod, String flat, String room )
    {
        // The id collection is copied by FilterEntityAttr, so the caller's later changes do not
        // reach the filter.
        super( entitySpecAttrIds );
        this.cityId = cityId;
        this.streetId = streetId;
        this.house = house;
        this.frac = frac;
        this.pod = pod;
        this.flat = flat;
        this.room = room;
    }

    public int getCityId()
    {
        return cityId;
    }

    public int getStreetId()
    {
        return streetId;
    }

    public String getHouse()
    {
        return house;
    }

    public String getFrac()
    {
        return frac;
    }

    public int getPod()
    {
        return pod;
    }

    public String getFlat()
    {
        return flat;
    }

    public String getRoom()
    {
        return room;
    }
}
