/*
 * Shows a start date and an end date on calendar buttons, between buttons that jump to the
 * previous or next whole month. A shift takes the month of the start date, or of today when it is
 * empty, moves it, and sets the two dates to that month's first and last day. Any change, from the
 * arrows or from editing a calendar, fires "period" with the current Period, whose ends are null
 * for empty dates.
 */
package seltevo.billing.module.common;

import java.awt.FlowLayout;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.BGCalendarButton;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Период: даты начала и окончания и кнопки сдвига на месяц назад и вперёд. Изменение периода
 * сообщается свойством "period".
 */
public class BGControlPanelPeriodNavigation
    extends JPanel
{
    private final BGCalendarButton dateFrom = new BGCalendarButton();
    private final BGCalendarButton dateTo = new BGCalendarButton();

    public BGControlPanelPeriodNavigation()
    {
        super( new FlowLayout( FlowLayout.LEFT, 3, 0 ) );
        JButton previous = new JButton( "<" );
        JButton next = new JButton( ">" );
        previous.setToolTipText( "Предыдущий месяц" );
        next.setToolTipText( "Следующий месяц" );
        previous.addActionListener( e -> shift( -1 ) );
        next.addActionListener( e -> shift( 1 ) );
        add( previous );
        add( dateFrom );
        add( new JLabel( "-" ) );
        add( dateTo );
        add( next );
        dateFrom.addPropertyChangeListener( "updateCalendar", e -> firePeriod() );
        dateTo.addPropertyChangeListener( "updateCalendar", e -> firePeriod() );
    }

    private void shift( int months )
    {
        Calendar from = dateFrom.getCalendar();
        // With no start date the shift counts from today.
        Date base = from != null ? from.getTime() : new Date();
        Calendar month = Calendar.getInstance();
        month.setTime( base );
        // Calendar.add clamps the day to the target month, so the 31st moved into a 30-day month
        // becomes the 30th; only the month matters, since both ends are then set from it.
        month.add( Calendar.MONTH, months );
        setDateFrom( TimeUtils.getStartMonth( month.getTime() ) );
        setDateTo( TimeUtils.getEndMonth( month.getTime() ) );
        // One event carries the finished period after both ends are set.
        firePeriod();
    }

    private void firePeriod()
    {
        // The old value is null, so the event fires even when the period has not changed.
        firePropertyChange( "period", null, getPeriod() );
    }

    public void setDateFrom( Date date )
    {
        dateFrom.setLocalDate( TimeUtils.convertDateToLocalDate( date ) );
    }

    public void setDateTo( Date date )
    {
        dateTo.setLocalDate( TimeUtils.convertDateToLocalDate( date ) );
    }

    public Period getPeriod()
    {
        return new Period( dateFrom.getCalendar() != null ? dateFrom.getCalendar().getTime() : null,
                           dateTo.getCalendar() != null ? dateTo.getCalendar().getTime() : null );
    }
}
