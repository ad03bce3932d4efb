/*
 * Plain bean holding every address part as text, including house number, pod and floor, which
 * House and EntityAttrAddress keep as numbers. It also has a separate field for the whole address
 * as one line. No field has a default and no setter converts null, so each part is null until set.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Адрес по частям текстом: индекс, страна, город, район, квартал, улица, дом и дробь, квартира, комната, подъезд, этаж, комментарий
 * и адрес одной строкой, как он сохранён.
 */
public class AddressStruct
{
    /**
     * As a string, a post index keeps any leading zeros.
     */
    private String index;
    private String country;
    private String city;
    private String area;
    private String quarter;
    private String street;
    /**
     * The number is free text here. House.getHouseAndFrac can split a combined value such as "12а"
     * into 12 and "а".
     */
    private String house;
    /**
     * Unlike House.setFrac, this setter keeps null, so callers joining house and frac must handle
     * null.
     */
    private String frac;
    private String flat;
    private String room;
    /**
     * Text rather than int, so no value marks "absent" as zero does in AddressUtils; an empty or
     * null string must serve for that.
     */
    private String pod;
    private String floor;
    private String comment;
    /**
     * Not derived from the other fields; setting the parts never changes it, nor does setting it
     * fill the parts.
     */
    private String address;

    public String getIndex()
    {
        return index;
    }

    public void setIndex( String index )
    {
        this.index = index;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry( String country )
    {
        this.country = country;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity( String city )
    {
        this.city = city;
    }

    public String getArea()
    {
        return area;
    }

    public void setArea( String area )
    {
        this.area = area;
    }

    public String getQuarter()
    {
        return quarter;
    }

    public void setQuarter( String quarter )
    {
        this.quarter = quarter;
    }

    public String getStreet()
    {
        return street;
    }

    public void setStreet( String street )
    {
        this.street = street;
    }

    public String getHouse()
    {
        return house;
    }

    public void setHouse( String house )
    {
        this.house = house;
    }

    public String getFrac()
    {
        return frac;
    }

    public void setFrac( String frac )
    {
        this.frac = frac;
    }

    public String getFlat()
    {
        return flat;
    }

    public void setFlat( String flat )
    {
        this.flat = flat;
    }

    public String getRoom()
    {
        return room;
    }

    public void setRoom( String room )
    {
        this.room = room;
    }

    public String getPod()
    {
        return pod;
    }

    public void setPod( String pod )
    {
        this.pod = pod;
    }

    public String getFloor()
    {
        return floor;
    }

    public void setFloor( String floor )
    {
        this.floor = floor;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress( String address )
    {
        this.address = address;
    }
}
