package ru.seltevo.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.seltevo.common.model.Period;

/**
 * Преобразования дат.
 */
public class TimeUtils
{
    public static LocalDate convertDateToLocalDate( Date date )
    {
        return date == null ? null : date.toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
    }

    public static Calendar convertLocalDateTimeToCalendar( LocalDateTime dateTime )
    {
        if( dateTime == null )
        {
            return null;
        }
        Calendar result = new GregorianCalendar();
        result.setTime( Date.from( dateTime.atZone( ZoneId.systemDefault() ).toInstant() ) );
        return result;
    }

    /**
     * Parses "dd.MM.yyyy"; blank or unparsable text gives null.
     */
    public static Calendar convertStringToCalendar( String value )
    {
        if( Utils.isBlankString( value ) )
        {
            return null;
        }
        try
        {
            SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy" );
            format.setLenient( false );
            Calendar result = new GregorianCalendar();
            result.setTime( format.parse( value.trim() ) );
            return result;
        }
        catch( ParseException e )
        {
            return null;
        }
    }

    public static void clear_HOUR_MIN_MIL_SEC( Calendar calendar )
    {
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
    }

    /**
     * Начало первого дня месяца даты.
     */
    public static Date getStartMonth( Date date )
    {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime( date );
        calendar.set( Calendar.DAY_OF_MONTH, 1 );
        clear_HOUR_MIN_MIL_SEC( calendar );
        return calendar.getTime();
    }

    /**
     * Начало последнего дня месяца даты.
     */
    public static Date getEndMonth( Date date )
    {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime( date );
        calendar.set( Calendar.DAY_OF_MONTH, calendar.getActualMaximum( Calendar.DAY_OF_MONTH ) );
        clear_HOUR_MIN_MIL_SEC( calendar );
        return calendar.getTime();
    }

    public static String format( Date date, String pattern )
    {
        return date == null ? "" : new SimpleDateFormat( pattern ).format( date );
    }

    /**
     * "dd.MM.yyyy - dd.MM.yyyy", открытая граница - "...".
     */
    public static String formatPeriod( Period period )
    {
        if( period == null || (period.getDateFrom() == null && period.getDateTo() == null) )
        {
            return "";
        }
        return formatPeriod( period.getDateFrom(), period.getDateTo() );
    }

    public static Calendar convertDateToCalendar( Date date )
    {
        if( date == null )
        {
            return null;
        }
        Calendar result = new GregorianCalendar();
        result.setTime( date );
        return result;
    }

    /**
     * "dd.MM.yyyy - dd.MM.yyyy"; открытая граница - "...".
     */
    public static String formatPeriod( Date dateFrom, Date dateTo )
    {
        SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy" );
        return (dateFrom != null ? format.format( dateFrom ) : "...") + " - " + (dateTo != null ? format.format( dateTo ) : "...");
    }
}
