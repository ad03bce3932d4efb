/*
 * Plain bean linking a tariff plan id to the period in which it belongs to its group, set through
 * the full constructor or the setters.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.Date;

/**
 * Тарифный план (id) в группе тарифов на период date1 - date2 (null - без ограничения).
 */
public class TariffGroupTariff
{
    private int id;
    private Date date1;
    private Date date2;

    /**
     * Leaves id 0 and both dates null, which is an unbounded period.
     */
    public TariffGroupTariff()
    {
    }

    public TariffGroupTariff( int id, Date date1, Date date2 )
    {
        this.id = id;
        this.date1 = date1;
        this.date2 = date2;
    }

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public Date getDate1()
    {
        return date1;
    }

    public void setDate1( Date date1 )
    {
        this.date1 = date1;
    }

    public Date getDate2()
    {
        return date2;
    }

    public void setDate2( Date date2 )
    {
        this.date2 = date2;
    }
}
