/*
 * Date range whose bounds are stored as java.util.Date, where a null bound means the range is open
 * on that side. The LocalDate constructor and setters convert through toDate at midnight in the
 * JVM default zone, and the LocalDate getters convert back through TimeUtils. The year-month
 * constructor clamps both days to the month length before converting.
 */
package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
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

    /**
     * Период дней; null в границе - период открыт с этой стороны.
     */
    public Period( LocalDate dateFrom, LocalDate dateTo )
    {
        this( toDate( dateFrom ), toDate( dateTo ) );
    }

    private static Date toDate( LocalDate date )
    {
        // Midnight in the system default zone; a null day stays null, so an open bound survives
        // the conversion.
        return date != null ? Date.from( date.atStartOfDay( ZoneId.systemDefault() ).toInstant() ) : null;
    }

    @XmlTransient
    public LocalDate getLocalDateFrom()
    {
        return TimeUtils.convertDateToLocalDate( dateFrom );
    }

    public void setLocalDateFrom( LocalDate dateFrom )
    {
        this.dateFrom = toDate( dateFrom );
    }

    @XmlTransient
    public LocalDate getLocalDateTo()
    {
        return TimeUtils.convertDateToLocalDate( dateTo );
    }

    public void setLocalDateTo( LocalDate dateTo )
    {
        this.dateTo = toDate( dateTo );
    }

    /**
     * Период внутри месяца: month - с нуля, как в Calendar; дни больше числа дней месяца - его последний день.
     */
    public Period( int year, int month, int dayFrom, int dayTo )
    {
        // The zero-based month is shifted by one for YearMonth. For example, month 1 is February,
        // and dayTo 31 in a 28-day February becomes 28 through Math.min. Days below 1 are not
        // clamped, and atDay throws for them.
        YearMonth yearMonth = YearMonth.of( year, month + 1 );
        this.dateFrom = toDate( yearMonth.atDay( Math.min( dayFrom, yearMonth.lengthOfMonth() ) ) );
        this.dateTo = toDate( yearMonth.atDay( Math.min( dayTo, yearMonth.lengthOfMonth() ) ) );
    }

    /**
     * Месяц начала периода, с единицы.
     */
    public int getMonthFrom()
    {
        // One-based here, unlike the month argument of the four-int constructor.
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
