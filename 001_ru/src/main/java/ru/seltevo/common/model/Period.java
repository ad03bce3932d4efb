package ru.seltevo.common.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Calendar;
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

    public Period( LocalDate dateFrom, LocalDate dateTo )
    {
        this( dateFrom != null ? TimeUtils.convertLocalDateToDate( dateFrom ) : null, dateTo != null ? TimeUtils.convertLocalDateToDate( dateTo ) : null );
    }

    /**
     * Период внутри месяца: month - с нуля, как в Calendar; дни больше числа дней месяца - его последний день.
     */
    public Period( int year, int month, int dayFrom, int dayTo )
    {
        YearMonth yearMonth = YearMonth.of( year, month + 1 );
        this.dateFrom = TimeUtils.convertLocalDateToDate( yearMonth.atDay( Math.min( dayFrom, yearMonth.lengthOfMonth() ) ) );
        this.dateTo = TimeUtils.convertLocalDateToDate( yearMonth.atDay( Math.min( dayTo, yearMonth.lengthOfMonth() ) ) );
    }

    public LocalDate getLocalDateFrom()
    {
        return dateFrom != null ? TimeUtils.convertDateToLocalDate( dateFrom ) : null;
    }

    /**
     * Месяц начала периода, с единицы.
     */
    public int getMonthFrom()
    {
        return getLocalDateFrom().getMonthValue();
    }

    public int getYearFrom()
    {
        return getLocalDateFrom().getYear();
    }

    public Calendar getDateFromCalendar()
    {
        return dateFrom != null ? TimeUtils.convertDateToCalendar( dateFrom ) : null;
    }

    public Calendar getDateToCalendar()
    {
        return dateTo != null ? TimeUtils.convertDateToCalendar( dateTo ) : null;
    }
}
