/*
 * Bean for one house record: ids of street, area and quarter, number with its fraction suffix,
 * post index, amount, comment, and the city id with four titles. getHouseAndFrac splits free text
 * into number and suffix, and setHouseAndFrac stores that split in the bean. The deprecated
 * Builder fills the same fields through the public setters. AddressUtils reads the titles, post
 * index, number and fraction from this bean to build address strings.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.model.Id;

/**
 * Дом: улица, номер и дробь, район, квартал, индекс, число квартир, комментарий;
 * наименования города, района, улицы и квартала заполняются при чтении.
 */
public class House
    extends Id
{
    private int areaId;
    private int quarterId;
    private int streetId;
    private int house;
    /**
     * Starts empty rather than null, so getHouse() + getFrac() gives "12" and not "12null" for a
     * house with no suffix.
     */
    private String frac = "";
    /**
     * Starts empty, but setPostIndex stores null as given; only frac is guarded against null.
     */
    private String postIndex = "";
    private int amount;
    /**
     * No default, so it is null until set.
     */
    private String comment;
    private int cityId;
    private String cityTitle;
    private String areaTitle;
    private String streetTitle;
    private String quarterTitle;

    public int getAreaId()
    {
        return areaId;
    }

    public void setAreaId( int areaId )
    {
        this.areaId = areaId;
    }

    public int getQuarterId()
    {
        return quarterId;
    }

    public void setQuarterId( int quarterId )
    {
        this.quarterId = quarterId;
    }

    public int getStreetId()
    {
        return streetId;
    }

    public void setStreetId( int streetId )
    {
        this.streetId = streetId;
    }

    public int getHouse()
    {
        return house;
    }

    public void setHouse( int house )
    {
        this.house = house;
    }

    public String getFrac()
    {
        return frac;
    }

    public void setFrac( String frac )
    {
        // A null argument becomes "", so getFrac never returns null.
        this.frac = frac != null ? frac : "";
    }

    public String getPostIndex()
    {
        return postIndex;
    }

    public void setPostIndex( String postIndex )
    {
        this.postIndex = postIndex;
    }

    public int getAmount()
    {
        return amount;
    }

    public void setAmount( int amount )
    {
        this.amount = amount;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public int getCityId()
    {
        return cityId;
    }

    public void setCityId( int cityId )
    {
        this.cityId = cityId;
    }

    public String getCityTitle()
    {
        return cityTitle;
    }

    public void setCityTitle( String cityTitle )
    {
        this.cityTitle = cityTitle;
    }

    public String getAreaTitle()
    {
        return areaTitle;
    }

    public void setAreaTitle( String areaTitle )
    {
        this.areaTitle = areaTitle;
    }

    public String getStreetTitle()
    {
        return streetTitle;
    }

    public void setStreetTitle( String streetTitle )
    {
        this.streetTitle = streetTitle;
    }

    public String getQuarterTitle()
    {
        return quarterTitle;
    }

    public void setQuarterTitle( String quarterTitle )
    {
        this.quarterTitle = quarterTitle;
    }

    /**
     * Номер дома и дробь из строки: ведущие цифры - номер (0 без цифр), остальное - дробь.
     * "12а" - {12, "а"}.
     */
    public static Object[] getHouseAndFrac( String houseFrac )
    {
        // Null input is treated as an empty string, which yields {0, ""} with no exception.
        String value = houseFrac != null ? houseFrac.trim() : "";
        int i = 0;
        // Counts leading digits only. For "  12 а " the trimmed value is "12 а", the loop stops at
        // i = 2, and the result is {12, "а"}. For "а12" it stops at i = 0, giving {0, "а12"}.
        while( i < value.length() && Character.isDigit( value.charAt( i ) ) )
        {
            i++;
        }
        // Slot 0 is always an Integer and slot 1 a trimmed String. A digit run too large for int
        // makes Integer.parseInt throw NumberFormatException.
        return new Object[] { i > 0 ? Integer.parseInt( value.substring( 0, i ) ) : 0, value.substring( i ).trim() };
    }

    /**
     * @deprecated используйте конструктор и сеттеры
     */
    @Deprecated
    public static Builder builder()
    {
        return new Builder();
    }

    @Deprecated
    public static class Builder
    {
        /**
         * One House per builder: build returns this same object on every call, so a setter called
         * after build still changes the returned house.
         */
        private final House result = new House();

        public Builder setId( int id )
        {
            result.setId( id );
            return this;
        }

        public Builder setAreaId( int areaId )
        {
            result.setAreaId( areaId );
            return this;
        }

        public Builder setQuarterId( int quarterId )
        {
            result.setQuarterId( quarterId );
            return this;
        }

        public Builder setStreetId( int streetId )
        {
            result.setStreetId( streetId );
            return this;
        }

        public Builder setHouse( int house )
        {
            result.setHouse( house );
            return this;
        }

        public Builder setFrac( String frac )
        {
            result.setFrac( frac );
            return this;
        }

        public Builder setPostIndex( String postIndex )
        {
            result.setPostIndex( postIndex );
            return this;
        }

        public Builder setAmount( int amount )
        {
            result.setAmount( amount );
            return this;
        }

        public Builder setComment( String comment )
        {
            result.setComment( comment );
            return this;
        }

        public House build()
        {
            return result;
        }
    }

    /**
     * Номер и дробь из строки ("12а" - 12 и "а").
     */
    public void setHouseAndFrac( String houseFrac )
    {
        Object[] hf = getHouseAndFrac( houseFrac );
        // The cast matches getHouseAndFrac, which always puts an Integer in slot 0; it is unboxed
        // into the int setter.
        setHouse( (Integer)hf[0] );
        // Goes through setFrac, so the frac rules above apply here too.
        setFrac( (String)hf[1] );
    }
}
