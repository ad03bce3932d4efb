package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Диапазон номеров группы: от и до (строки цифр одной длины), период действия и название.
 */
public class RangeMapItem
    extends IdTitle
{
    private String rangeFrom;
    private String rangeTo;
    private Date dateFrom;
    private Date dateTo;

    public String getRangeFrom()
    {
        return rangeFrom;
    }

    public void setRangeFrom( String rangeFrom )
    {
        this.rangeFrom = rangeFrom;
    }

    public String getRangeTo()
    {
        return rangeTo;
    }

    public void setRangeTo( String rangeTo )
    {
        this.rangeTo = rangeTo;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    /**
     * Подходит ли диапазон под строку поиска: название содержит её (без учёта регистра) или строка из цифр попадает
     * в диапазон. Номер и границы сравниваются по общей длине, так что "7495" находит 7495000-7495999,
     * а 74951234567 - диапазон 7495.
     */
    public boolean matches( String text )
    {
        if( text == null || text.isBlank() )
        {
            return false;
        }
        text = text.trim();
        if( title != null && title.toLowerCase().contains( text.toLowerCase() ) )
        {
            return true;
        }
        return text.chars().allMatch( Character::isDigit ) && rangeFrom != null && rangeTo != null
            && compare( rangeFrom, text ) <= 0 && compare( rangeTo, text ) >= 0;
    }

    private static int compare( String bound, String number )
    {
        int length = Math.min( bound.length(), number.length() );
        return bound.substring( 0, length ).compareTo( number.substring( 0, length ) );
    }

    /**
     * "от-до", или одно "от", когда границы совпадают.
     */
    @Override
    public String toString()
    {
        return rangeFrom != null && rangeFrom.equals( rangeTo ) ? rangeFrom : rangeFrom + "-" + rangeTo;
    }
}
