/*
 * Time range with LocalDateTime bounds, where a null bound means the range is open on that side.
 * The Date constructor converts both bounds through TimeUtils. Only the end has a setter, so the
 * start is fixed once the object is built.
 */
package ru.seltevo.common.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Date;

import ru.seltevo.common.TimeUtils;

/**
 * Период с точностью до секунды; null в границе - период открыт с этой стороны.
 */
public class PeriodWithTime
    implements Serializable
{
    private LocalDateTime from;
    private LocalDateTime to;

    public PeriodWithTime()
    {
    }

    public PeriodWithTime( LocalDateTime from, LocalDateTime to )
    {
        this.from = from;
        this.to = to;
    }

    public PeriodWithTime( Date from, Date to )
    {
        this( TimeUtils.convertDateToLocalDateTime( from ), TimeUtils.convertDateToLocalDateTime( to ) );
    }

    public LocalDateTime getLocalDateTimeFrom()
    {
        return from;
    }

    public LocalDateTime getLocalDateTimeTo()
    {
        return to;
    }

    public void setLocalDateTimeTo( LocalDateTime to )
    {
        this.to = to;
    }
}
