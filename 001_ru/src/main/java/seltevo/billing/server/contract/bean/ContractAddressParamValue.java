/*
 * Mutable holder for one address parameter value, with plain getters and setters and no
 * validation. The int fields read 0 until set, and the String fields read null until set. Setters
 * store whatever they are given, including null and empty strings.
 */
package seltevo.billing.server.contract.bean;

/**
 * Значение параметра-адреса: дом справочника (0 - адрес только текстом), подъезд, этаж, квартира, комната, строка адреса, комментарий, ключ формата.
 */
public class ContractAddressParamValue
{
    private int houseId;
    private int pod;
    private int floor;
    /**
     * Flat and room are kept as text, unlike pod and floor, which are ints and read as 0 when
     * never set.
     */
    private String flat;
    private String room;
    private String address;
    private String comment;
    private String formatKey;

    public int getHouseId()
    {
        return houseId;
    }

    public void setHouseId( int houseId )
    {
        this.houseId = houseId;
    }

    public int getPod()
    {
        return pod;
    }

    public void setPod( int pod )
    {
        this.pod = pod;
    }

    public int getFloor()
    {
        return floor;
    }

    public void setFloor( int floor )
    {
        this.floor = floor;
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

    public String getAddress()
    {
        return address;
    }

    public void setAddress( String address )
    {
        this.address = address;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public String getFormatKey()
    {
        return formatKey;
    }

    public void setFormatKey( String formatKey )
    {
        this.formatKey = formatKey;
    }
}
