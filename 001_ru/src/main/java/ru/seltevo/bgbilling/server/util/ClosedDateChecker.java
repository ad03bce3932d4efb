package ru.seltevo.bgbilling.server.util;

import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Закрытый период: по настройке closed.period.date (dd.MM.yyyy) данные по эту дату включительно не меняются;
 * closed.period.actions - действия (через запятую), для которых это проверяется.
 */
public class ClosedDateChecker
{
    private static final ClosedDateChecker instance = new ClosedDateChecker();

    public static ClosedDateChecker getInstance()
    {
        return instance;
    }

    /**
     * Последний день закрытого периода или null, если период не закрыт.
     *
     * @param kind - вид закрытого периода (1 - баланс)
     */
    public Calendar getClosePeriodDate( int kind )
    {
        return TimeUtils.convertDateToCalendar( TimeUtils.parseDate( Setup.getSetup().get( "closed.period.date", null ), "dd.MM.yyyy" ) );
    }

    /**
     * Последний день закрытого периода, если для действия он проверяется; иначе null.
     */
    public static Calendar getClosePeriodDateIfChecking( String action, int moduleId, int userId )
    {
        if( !Utils.toList( Setup.getSetup().get( "closed.period.actions", "" ) ).contains( action ) )
        {
            return null;
        }
        return getInstance().getClosePeriodDate( 1 );
    }

    /**
     * Ни прежняя, ни новая дата не должны попадать в закрытый период (null - дата не задана).
     */
    public static void checkDatesForUpdate( Calendar closedDate, Date oldDate, Date newDate )
        throws BGMessageException
    {
        for( Date date : new Date[] { oldDate, newDate } )
        {
            if( date != null && !TimeUtils.dateBefore( closedDate, TimeUtils.convertDateToCalendar( date ) ) )
            {
                throw new BGMessageException( "Дата " + TimeUtils.formatDate( date ) + " в закрытом периоде (по " + TimeUtils.formatDate( closedDate.getTime() ) + ")" );
            }
        }
    }

    /**
     * Ни прежний, ни новый период (начало и конец) не должен задевать закрытый период.
     */
    public static void checkDatesForUpdate( Calendar closedDate, Date oldDateFrom, Date oldDateTo, Date newDateFrom, Date newDateTo )
        throws BGMessageException
    {
        checkDatesForUpdate( closedDate, oldDateFrom, newDateFrom );
        checkDatesForUpdate( closedDate, oldDateTo, newDateTo );
    }


    public static void checkDatesForUpdate( Calendar closedDate, Calendar oldDate1, Calendar oldDate2, Calendar newDate1, Calendar newDate2 )
        throws BGMessageException
    {
        checkDatesForUpdate( closedDate, TimeUtils.convertCalendarToDate( oldDate1 ), TimeUtils.convertCalendarToDate( oldDate2 ),
                             TimeUtils.convertCalendarToDate( newDate1 ), TimeUtils.convertCalendarToDate( newDate2 ) );
    }

    /**
     * Запись, начавшаяся в закрытом периоде, не удаляется.
     */
    public static void checkDatesForDelete( Calendar closedDate, Date date )
        throws BGMessageException
    {
        checkDatesForUpdate( closedDate, date, null );
    }

    public static void checkDatesForDelete( Calendar closedDate, Calendar date )
        throws BGMessageException
    {
        checkDatesForDelete( closedDate, TimeUtils.convertCalendarToDate( date ) );
    }

}
