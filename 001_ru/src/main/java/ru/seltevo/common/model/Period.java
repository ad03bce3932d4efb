package ru.seltevo.common.model;

import java.io.Serializable;
import java.util.Date;

import ru.seltevo.common.TimeUtils;

/**
 * Период дат; null в границе - период открыт с этой стороны.
 */
public class Period
    implements Serializable
{
    private Date dateFrom;
    private Date dateTo;

    public Period()
    {
    }

    public Period( Date dateFrom, Date dateTo )
    {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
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

    @Override
    public String toString()
    {
        return TimeUtils.formatDate( dateFrom ) + " - " + TimeUtils.formatDate( dateTo );
    }

}
