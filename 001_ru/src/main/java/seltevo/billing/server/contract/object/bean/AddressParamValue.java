/*
 * Holds the three address columns that ParamValueManager.getFromRS reads back for type 4; the pod,
 * floor, flat, room and format_key columns it writes are not carried here.
 */
package seltevo.billing.server.contract.object.bean;

/**
 * Значение адресного параметра объекта: дом справочника (0 - адрес текстом), адрес текстом и комментарий.
 */
public class AddressParamValue
    extends ParamValue
{
    /**
     * getInt gives 0 when the hid column is SQL NULL.
     */
    private int houseId;
    private String address;
    private String comment;

    public int getHouseId()
    {
        return houseId;
    }

    public void setHouseId( int houseId )
    {
        this.houseId = houseId;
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
}
