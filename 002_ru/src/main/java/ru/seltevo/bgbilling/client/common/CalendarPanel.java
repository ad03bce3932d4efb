/*
 * Shows one month as a grid of day buttons, under a header with previous and next buttons and a
 * month title, with the chosen date below. Two calendars are kept: month, which stays on the first
 * day of the month shown, and calendar, the chosen date or null. Every change rebuilds the grid
 * through fillDays. Clicking a day stores a copy through setCalendar, which also moves the view to
 * that month, then fires updateCalendar with the old and new values.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Календарь месяца. Выбор дня устанавливает дату и посылает событие свойства "updateCalendar".
 */
public class CalendarPanel
    extends JPanel
{
    private static final String[] DAYS = { "Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс" };

    /**
     * Chosen date, held as a copy; null until a day is clicked or set.
     */
    private Calendar calendar;
    /** The month shown. */
    private final Calendar month = new GregorianCalendar();

    private final JPanel dateField = new JPanel( new BorderLayout() );
    private final JLabel monthLabel = new JLabel( "", SwingConstants.CENTER );
    private final JLabel dateLabel = new JLabel( "", SwingConstants.CENTER );
    private final JPanel days = new JPanel( new GridLayout( 0, 7 ) );

    public CalendarPanel()
    {
        super( new BorderLayout() );
        // Starts on the current month; day 1 is needed because fillDays reads the weekday of month
        // to place the first day.
        month.set( Calendar.DAY_OF_MONTH, 1 );
        JButton prev = new BGButton( "<" );
        prev.addActionListener( e -> moveMonth( -1 ) );
        JButton next = new BGButton( ">" );
        next.addActionListener( e -> moveMonth( 1 ) );
        dateField.add( prev, BorderLayout.WEST );
        dateField.add( monthLabel, BorderLayout.CENTER );
        dateField.add( next, BorderLayout.EAST );
        add( dateField, BorderLayout.NORTH );
        add( days, BorderLayout.CENTER );
        add( dateLabel, BorderLayout.SOUTH );
        fillDays();
    }

    private void moveMonth( int amount )
    {
        // The day stays 1, so after the shift month still gives the weekday of the new month's
        // first day.
        month.add( Calendar.MONTH, amount );
        fillDays();
    }

    private void fillDays()
    {
        // LLLL gives the stand-alone month name in the default locale.
        monthLabel.setText( new SimpleDateFormat( "LLLL yyyy" ).format( month.getTime() ) );
        dateLabel.setText( calendar == null ? "" : new SimpleDateFormat( "dd.MM.yyyy" ).format( calendar.getTime() ) );
        // Headers and days are rebuilt from scratch each time; revalidate and repaint at the end
        // lay out the new components.
        days.removeAll();
        for( String day : DAYS )
        {
            days.add( new JLabel( day, SwingConstants.CENTER ) );
        }
        // Monday first: Calendar counts Sunday as 1.
        int skip = (month.get( Calendar.DAY_OF_WEEK ) + 5) % 7;
        // For a month that starts on Sunday (1) skip is 6, on Monday (2) it is 0, on Saturday (7)
        // it is 5; that many empty labels put day 1 under its weekday column.
        for( int i = 0; i < skip; i++ )
        {
            days.add( new JLabel() );
        }
        for( int day = 1; day <= month.getActualMaximum( Calendar.DAY_OF_MONTH ); day++ )
        {
            final int value = day;
            JButton button = new BGButton( String.valueOf( day ) );
            // Only the chosen date is shown selected, and only while the view is on its year and
            // month.
            button.setSelected( calendar != null && calendar.get( Calendar.YEAR ) == month.get( Calendar.YEAR )
                                && calendar.get( Calendar.MONTH ) == month.get( Calendar.MONTH )
                                && calendar.get( Calendar.DAY_OF_MONTH ) == day );
            button.addActionListener( e -> {
                Calendar old = calendar;
                // The date is built from a copy of month so that month itself is not moved; old is
                // read before setCalendar replaces the field. As with any property change, no
                // event is fired when old and new are equal.
                Calendar chosen = (Calendar)month.clone();
                chosen.set( Calendar.DAY_OF_MONTH, value );
                setCalendar( chosen );
                firePropertyChange( "updateCalendar", old, chosen );
            } );
            days.add( button );
        }
        revalidate();
        repaint();
    }

    public Calendar getCalendar()
    {
        return calendar;
    }

    public void setCalendar( Calendar calendar )
    {
        // A copy is stored, so later changes to the caller's Calendar do not alter the selection;
        // null clears the selection and leaves the view on its current month.
        this.calendar = calendar == null ? null : (Calendar)calendar.clone();
        if( calendar != null )
        {
            month.setTime( calendar.getTime() );
            month.set( Calendar.DAY_OF_MONTH, 1 );
        }
        fillDays();
    }

    public void setVisibleLabelDate( boolean visible )
    {
        dateLabel.setVisible( visible );
    }

    /**
     * The month header: previous button, month title, next button.
     */
    public JPanel getDateField()
    {
        return dateField;
    }
}
