/*
 * Holds one address-type attribute value of an entity as a mutable bean, with the entity id and
 * spec attribute id kept by EntityAttr. A fluent Builder fills the same fields through the bean's
 * own setters and returns the same instance it wraps. getType reports the ADDRESS code from
 * EntitySpecAttrType. toString gives only the stored title and never composes text from house,
 * flat or floor, so a readable form needs the title set.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Адрес - значение атрибута: дом из справочника (houseId; 0 - адрес текстом в title, -1 - нет адреса),
 * квартира, комната, подъезд, этаж, комментарий и ключ формата адреса.
 */
public class EntityAttrAddress
    extends EntityAttr
{
    /**
     * Starts at -1 in both constructors, so an instance built without setHouseId counts as having
     * no address rather than a text address (0).
     */
    private int houseId = -1;
    private String flat;
    private String room;
    private int pod;
    private int floor;
    private String comment;
    private String title;
    private String formatKey;

    public EntityAttrAddress()
    {
    }

    public EntityAttrAddress( int entityId, int entitySpecAttrId )
    {
        super( entityId, entitySpecAttrId );
    }

    public int getHouseId()
    {
        return houseId;
    }

    public void setHouseId( int houseId )
    {
        this.houseId = houseId;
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

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getFormatKey()
    {
        return formatKey;
    }

    public void setFormatKey( String formatKey )
    {
        this.formatKey = formatKey;
    }

    @Override
    public int getType()
    {
        return EntitySpecAttrType.ADDRESS.getCode();
    }

    @Override
    public String toString()
    {
        // Only the title is used; a null title gives an empty string, not "null".
        return title != null ? title : "";
    }

    public static Builder builder( int entityId, int entitySpecAttrId )
    {
        // The builder wraps a fresh instance that already carries both ids; the other fields keep
        // their defaults until set.
        return new Builder( new EntityAttrAddress( entityId, entitySpecAttrId ) );
    }

    public static class Builder
    {
        /**
         * The one instance every setter writes into; build hands out this same object, not a copy,
         * so builder calls made after build still change it.
         */
        private final EntityAttrAddress address;

        private Builder( EntityAttrAddress address )
        {
            this.address = address;
        }

        public Builder setHouseId( int houseId )
        {
            address.setHouseId( houseId );
            return this;
        }

        public Builder setPod( int pod )
        {
            address.setPod( pod );
            return this;
        }

        public Builder setFloor( int floor )
        {
            address.setFloor( floor );
            return this;
        }

        public Builder setFlat( String flat )
        {
            address.setFlat( flat );
            return this;
        }

        public Builder setRoom( String room )
        {
            address.setRoom( room );
            return this;
        }

        public Builder setComment( String comment )
        {
            address.setComment( comment );
            return this;
        }

        public Builder setFormatKey( String formatKey )
        {
            address.setFormatKey( formatKey );
            return this;
        }

        public Builder setTitle( String title )
        {
            address.setTitle( title );
            return this;
        }

        public EntityAttrAddress build()
        {
            return address;
        }
    }
}
