/*
 * Converts between Date, Calendar, LocalDate, LocalDateTime, Timestamp and java.sql.Date, using
 * the JVM default time zone wherever a zone is needed, and formats or parses dd.MM.yyyy text.
 * Day-level comparisons share compareDays, which reduces both moments to LocalDate first, so times
 * of day never affect the before, equal or in-range results. The convert methods return null for
 * null input. clear_HOUR_MIN_MIL_SEC(Calendar), clear_MIN_MIL_SEC, floor and
 * convertDateToMillisFrom change the Calendar they are given, while getStartMonth, getEndMonth and
 * plusPeriod return new objects.
 */
package ru.seltevo.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.model.Period;
import java.text.DateFormat;

/**
 * Преобразования дат.
 */
public class TimeUtils
{
    public static LocalDate convertDateToLocalDate( Date date )
    {
        // Goes through the epoch millisecond and the default zone, so the same instant can fall on
        // different days on machines set to different zones.
        return date == null ? null : java.time.Instant.ofEpochMilli( date.getTime() ).atZone( ZoneId.systemDefault() ).toLocalDate();
    }

    public static Calendar convertLocalDateTimeToCalendar( LocalDateTime dateTime )
    {
        if( dateTime == null )
        {
            return null;
        }
        // A new GregorianCalendar in the default zone and locale, set to the instant the local
        // date-time has in the default zone.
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
            // A new formatter is created per call because SimpleDateFormat keeps mutable state and
            // is not shared between threads here.
            SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy" );
            // Strict parsing rejects out-of-range fields such as day 32 instead of rolling them
            // into the next month. DateFormat.parse still stops after the last matched field, so
            // text after the year is not checked.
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

    /**
     * Mutates and returns the same Calendar, moving it to the start of its day.
     */
    public static Calendar clear_HOUR_MIN_MIL_SEC( Calendar calendar )
    {
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
        return calendar;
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
        // getActualMaximum gives 28 to 31 depending on the month and leap year, so the result is
        // the last day at 00:00, not the last moment of the month.
        calendar.set( Calendar.DAY_OF_MONTH, calendar.getActualMaximum( Calendar.DAY_OF_MONTH ) );
        clear_HOUR_MIN_MIL_SEC( calendar );
        return calendar.getTime();
    }

    public static String format( Date date, String pattern )
    {
        // Null gives an empty string rather than "null".
        return date == null ? "" : new SimpleDateFormat( pattern ).format( date );
    }

    /**
     * "dd.MM.yyyy - dd.MM.yyyy", открытая граница - "...".
     */
    public static String formatPeriod( Period period )
    {
        // A period with both bounds open formats as an empty string instead of "... - ...".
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
        // Each open bound shows as "...", so a period with only a start reads as its date followed
        // by " - ...".
        return (dateFrom != null ? format.format( dateFrom ) : "...") + " - " + (dateTo != null ? format.format( dateTo ) : "...");
    }


    public static java.sql.Date convertDateToSqlDate( Date date )
    {
        return date != null ? new java.sql.Date( date.getTime() ) : null;
    }

    public static java.sql.Date convertCalendarToSqlDate( Calendar calendar )
    {
        return calendar != null ? new java.sql.Date( calendar.getTimeInMillis() ) : null;
    }

    public static java.sql.Date convertLocalDateToSqlDate( LocalDate date )
    {
        // valueOf maps the local date field by field, with no time zone involved.
        return date != null ? java.sql.Date.valueOf( date ) : null;
    }

    public static Timestamp convertLocalDateTimeToTimestamp( LocalDateTime time )
    {
        // Timestamp.valueOf reads the local date-time in the default zone.
        return time != null ? Timestamp.valueOf( time ) : null;
    }

    public static LocalDateTime convertTimestampToLocalDateTime( Timestamp time )
    {
        return time != null ? time.toLocalDateTime() : null;
    }

    public static Date convertTimestampToDate( Timestamp time )
    {
        return time != null ? new Date( time.getTime() ) : null;
    }

    public static LocalDateTime convertDateToLocalDateTime( Date date )
    {
        return date != null ? LocalDateTime.ofInstant( java.time.Instant.ofEpochMilli( date.getTime() ), ZoneId.systemDefault() ) : null;
    }

    /**
     * true, если день d1 раньше дня d2 (время дня не учитывается).
     */
    public static boolean dateBefore( Calendar d1, Calendar d2 )
    {
        // Compares days only: two calendars on the same day at different hours are not before each
        // other. Both arguments must be non-null.
        return compareDays( d1.getTime(), d2.getTime() ) < 0;
    }

    public static boolean dateBeforeOrEq( Date d1, Date d2 )
    {
        return compareDays( d1, d2 ) <= 0;
    }

    /**
     * День date внутри периода from - to; null в границе - период открыт с этой стороны.
     */
    public static boolean dateInRange( Date date, Date from, Date to )
    {
        // Both bounds are inclusive by day, and a null bound leaves that side open. A null date is
        // never in range.
        return date != null && (from == null || compareDays( from, date ) <= 0) && (to == null || compareDays( date, to ) <= 0);
    }

    private static int compareDays( Date d1, Date d2 )
    {
        // Both dates are cut to local days in the default zone. A null argument gives a null
        // LocalDate, and compareTo then throws NullPointerException.
        return convertDateToLocalDate( d1 ).compareTo( convertDateToLocalDate( d2 ) );
    }


    public static String format( TemporalAccessor date, String pattern )
    {
        // The temporal must carry every field the pattern uses, otherwise DateTimeFormatter
        // throws.
        return date != null ? DateTimeFormatter.ofPattern( pattern ).format( date ) : "";
    }

    /**
     * Дата в виде dd.MM.yyyy.
     */
    public static String formatDate( Date date )
    {
        return format( date, "dd.MM.yyyy" );
    }

    /**
     * Разбор даты по шаблону; пустая или неверная строка - null.
     */
    public static Date parseDate( String value, String pattern )
    {
        if( Utils.isBlankString( value ) )
        {
            return null;
        }
        try
        {
            SimpleDateFormat format = new SimpleDateFormat( pattern );
            format.setLenient( false );
            // Trimmed and non-lenient as in convertStringToCalendar. An invalid pattern throws
            // IllegalArgumentException from the constructor rather than giving null.
            return format.parse( value.trim() );
        }
        catch( ParseException e )
        {
            return null;
        }
    }

    /**
     * Начало периода от даты (режим currentDate): через n дней от даты.
     */
    public static LocalDate getPeriodFrom( LocalDate date, String mode, int n )
    {
        return date.plusDays( n );
    }

    /**
     * Конец периода от его начала: unlim - без конца (null), иначе n дней (day), недель (week), лет (year) или месяцев.
     */
    public static LocalDate getPeriodTo( LocalDate from, String mode, int n )
    {
        // mode must be non-null, because switching on a null String throws NullPointerException.
        // Each bounded case ends one day before from plus n units, so the end is inclusive: "day"
        // with n=1 returns from itself, and "week" with n=2 returns from plus 13 days. Any mode
        // other than the four listed counts months.
        switch( mode )
        {
            case "unlim":
                return null;
            case "day":
                return from.plusDays( n ).minusDays( 1 );
            case "week":
                return from.plusWeeks( n ).minusDays( 1 );
            case "year":
                return from.plusYears( n ).minusDays( 1 );
            default:
                // plusMonths clamps to the last valid day. From the 31st, plus one month into a
                // 30-day month gives the 30th, so the result is the 29th.
                return from.plusMonths( n ).minusDays( 1 );
        }
    }

    public static Timestamp convertCalendarToTimestamp( Calendar calendar )
    {
        return calendar != null ? new Timestamp( calendar.getTimeInMillis() ) : null;
    }

    public static Calendar convertTimestampToCalendar( Timestamp time )
    {
        return convertDateToCalendar( time );
    }

    /**
     * Разбор даты по шаблону в календарь; пустая или неверная строка - null.
     */
    public static Calendar parseCalendar( String value, String pattern )
    {
        // Blank or unparsable text gives null from parseDate, and convertDateToCalendar then gives
        // null as well.
        return convertDateToCalendar( parseDate( value, pattern ) );
    }

    public static DateFormat getDateFormat( String pattern )
    {
        // The format is lenient by default, unlike the instances that parseDate and
        // convertStringToCalendar configure.
        return new SimpleDateFormat( pattern );
    }

    public static String format( Date date, DateFormat format )
    {
        return date == null ? "" : format.format( date );
    }

    /**
     * Дата и время в виде dd.MM.yyyy HH:mm:ss.
     */
    public static String formatFullDate( Date date )
    {
        return format( date, "dd.MM.yyyy HH:mm:ss" );
    }


    public static Date convertCalendarToDate( Calendar calendar )
    {
        return calendar != null ? calendar.getTime() : null;
    }

    public static Calendar convertLocalDateToCalendar( LocalDate date )
    {
        // The time part becomes the start of that day in the default zone.
        return date != null ? convertDateToCalendar( Date.from( date.atStartOfDay( ZoneId.systemDefault() ).toInstant() ) ) : null;
    }

    public static Date convertLocalDateTimeToDate( LocalDateTime time )
    {
        return time != null ? Date.from( time.atZone( ZoneId.systemDefault() ).toInstant() ) : null;
    }

    /**
     * Время в миллисекундах, округлённое вниз до секунды.
     */
    public static long rountToSeconds( long time )
    {
        // floorMod keeps rounding downward for negative values too: 1500 gives 1000, and -1500
        // gives -2000.
        return time - Math.floorMod( time, 1000L );
    }

    /**
     * Начало периода field (MINUTE, HOUR_OF_DAY, DAY_OF_MONTH, WEEK_OF_YEAR, MONTH, YEAR), в котором лежит момент calendar.
     */
    public static Calendar floor( Calendar calendar, int field )
    {
        // Fields are cleared from the smallest upward, and the method returns as soon as the
        // requested unit is reached, so MINUTE keeps the minute and HOUR_OF_DAY keeps the hour.
        // The Calendar passed in is changed.
        calendar.set( Calendar.MILLISECOND, 0 );
        calendar.set( Calendar.SECOND, 0 );
        if( field == Calendar.MINUTE )
        {
            return calendar;
        }
        calendar.set( Calendar.MINUTE, 0 );
        if( field == Calendar.HOUR_OF_DAY )
        {
            return calendar;
        }
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        if( field == Calendar.WEEK_OF_YEAR )
        {
            // The first day of the week comes from the calendar's locale, so the week can start on
            // Sunday or Monday.
            calendar.set( Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek() );
        }
        else if( field == Calendar.MONTH )
        {
            calendar.set( Calendar.DAY_OF_MONTH, 1 );
        }
        else if( field == Calendar.YEAR )
        {
            calendar.set( Calendar.DAY_OF_YEAR, 1 );
        }
        // DAY_OF_MONTH, or any field not listed, ends here at the start of the day.
        return calendar;
    }

    public static Calendar clear_MIN_MIL_SEC( Calendar calendar )
    {
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
        return calendar;
    }

    /**
     * Начало первого дня месяца момента calendar (новый объект).
     */
    public static Calendar getStartMonth( Calendar calendar )
    {
        // The argument is only read. The result is a new Calendar in the default zone, not in the
        // argument's own zone or locale.
        return convertDateToCalendar( getStartMonth( calendar.getTime() ) );
    }

    /**
     * Начало последнего дня месяца момента calendar (новый объект).
     */
    public static Calendar getEndMonth( Calendar calendar )
    {
        return convertDateToCalendar( getEndMonth( calendar.getTime() ) );
    }

    public static String formatDate( Calendar calendar )
    {
        return formatDate( convertCalendarToDate( calendar ) );
    }

    /**
     * Предыдущий день даты (null - null).
     */
    public static Date getPrevDay( Date date )
    {
        if( date == null )
        {
            return null;
        }
        Calendar calendar = convertDateToCalendar( date );
        // Calendar.add handles month and year rollover, so the first day of a month gives the last
        // day of the previous month.
        calendar.add( Calendar.DAY_OF_MONTH, -1 );
        return calendar.getTime();
    }

    /**
     * true, если день d1 раньше дня d2 (время дня не учитывается).
     */
    public static boolean dateBefore( Date d1, Date d2 )
    {
        return compareDays( d1, d2 ) < 0;
    }


    public static boolean dateEqual( Date d1, Date d2 )
    {
        return compareDays( d1, d2 ) == 0;
    }

    /**
     * Дата, сдвинутая на days дней.
     */
    public static Date addDays( Date date, int days )
    {
        // date must be non-null: convertDateToCalendar returns null for null, and add then throws.
        Calendar calendar = convertDateToCalendar( date );
        calendar.add( Calendar.DAY_OF_MONTH, days );
        return calendar.getTime();
    }

    /**
     * Начало дня даты.
     */
    public static Date clear_HOUR_MIN_MIL_SEC( Date date )
    {
        Calendar calendar = convertDateToCalendar( date );
        clear_HOUR_MIN_MIL_SEC( calendar );
        return calendar.getTime();
    }

    /**
     * Число дней от дня d1 до дня d2.
     */
    public static int daysDelta( Calendar d1, Calendar d2 )
    {
        // Counts signed whole days between local days. When d2 is earlier the count is negative,
        // and late evening to early next morning counts as 1.
        return (int)java.time.temporal.ChronoUnit.DAYS.between( convertDateToLocalDate( d1.getTime() ), convertDateToLocalDate( d2.getTime() ) );
    }

    public static Timestamp convertDateToTimestamp( Date date )
    {
        return date != null ? new Timestamp( date.getTime() ) : null;
    }

    /**
     * Начало дня даты в миллисекундах; null - 0 (без начала).
     */
    public static long convertDateToMillisFrom( Calendar calendar, Date date )
    {
        if( date == null )
        {
            return 0L;
        }
        // The supplied Calendar is overwritten and left at the start of the day.
        calendar.setTime( date );
        clear_HOUR_MIN_MIL_SEC( calendar );
        return calendar.getTimeInMillis();
    }

    /**
     * Последняя миллисекунда дня даты; null - 0 (без конца).
     */
    public static long convertDateToMillisTo( Calendar calendar, Date date )
    {
        if( date == null )
        {
            return 0L;
        }
        // Adds a fixed 86,400,000 ms minus 1, giving the last millisecond of a 24-hour span that
        // begins at the start of the day.
        return convertDateToMillisFrom( calendar, date ) + 24L * 3600 * 1000 - 1;
    }


    /**
     * Время с точностью до секунды (миллисекунды отброшены); null - null.
     */
    public static Timestamp convertDateToTimestampSeconds( Date date )
    {
        // Integer division truncates toward zero, which drops the milliseconds of positive times.
        // rountToSeconds instead rounds negative times down.
        return date != null ? new Timestamp( date.getTime() / 1000 * 1000 ) : null;
    }

    public static Date convertLocalDateToDate( LocalDate date )
    {
        return date == null ? null : Date.from( date.atStartOfDay( ZoneId.systemDefault() ).toInstant() );
    }

    /**
     * Копия календаря, сдвинутая на amount единиц поля field.
     */
    public static Calendar plusPeriod( Calendar calendar, int field, int amount )
    {
        // Cloning leaves the argument unchanged, unlike floor and the clear methods.
        Calendar result = (Calendar)calendar.clone();
        result.add( field, amount );
        return result;
    }

    /**
     * Начало периода не позже его конца (пустая граница - открытая).
     */
    public static void checkPeriod( Date dateFrom, Date dateTo )
        throws BGMessageException
    {
        // Full instants are compared, not days. Equal bounds pass, but a start a few hours after
        // the end on the same day still throws.
        if( dateFrom != null && dateTo != null && dateFrom.after( dateTo ) )
        {
            throw new BGMessageException( "Дата начала периода позже даты окончания" );
        }
    }
}
