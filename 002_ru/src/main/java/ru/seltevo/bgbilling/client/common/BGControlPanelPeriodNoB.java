/*
 * Two calendar buttons separated by a dash hold the start and end of a period. A button with no
 * calendar stands for an open bound and reads back as null. Dates can be set as text, Calendar or
 * Period and read back as Date, Calendar or Period.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.FlowLayout;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Период из двух дат (кнопки-календари) без рамки; пустая дата - открытая граница.
 */
public class BGControlPanelPeriodNoB
    extends JPanel
{
    private final BGCalendarButton date1 = new BGCalendarButton();
    private final BGCalendarButton date2 = new BGCalendarButton();

    public BGControlPanelPeriodNoB()
    {
        super( new FlowLayout( FlowLayout.LEFT, 3, 0 ) );
        add( date1 );
        add( new JLabel( "-" ) );
        add( date2 );
    }

    public void setDateString1( String date )
    {
        date1.setText( date );
    }

    public void setDateString2( String date )
    {
        date2.setText( date );
    }

    public void setDateCalendar1( Calendar calendar )
    {
        date1.setCalendar( calendar );
    }

    public void setDateCalendar2( Calendar calendar )
    {
        date2.setCalendar( calendar );
    }

    public Date getDateFrom()
    {
        // A missing calendar yields null, meaning the bound is open.
        return date1.getCalendar() != null ? date1.getCalendar().getTime() : null;
    }

    public Date getDateTo()
    {
        return date2.getCalendar() != null ? date2.getCalendar().getTime() : null;
    }

    /**
     * @param labels подписи "с" и "по" у дат
     */
    public BGControlPanelPeriodNoB( boolean labels )
    {
        // The chained constructor adds date1, the dash and date2 first, so the labels can be
        // inserted by position relative to them.
        this();
        if( labels )
        {
            // Inserting at 0 gives [с, date1, -, date2], so index 3 puts "по" directly before
            // date2.
            add( new JLabel( "с" ), 0 );
            add( new JLabel( "по" ), 3 );
        }
    }

    public void setPeriod( Period period )
    {
        // A null period or a null bound clears the button instead of converting, so an open bound
        // stays open.
        date1.setCalendar( period != null && period.getDateFrom() != null ? TimeUtils.convertDateToCalendar( period.getDateFrom() ) : null );
        date2.setCalendar( period != null && period.getDateTo() != null ? TimeUtils.convertDateToCalendar( period.getDateTo() ) : null );
    }

    public Period getPeriod()
    {
        // Builds a new Period on each call; either date may be null.
        return new Period( getDateFrom(), getDateTo() );
    }

    public Calendar getDateCalendar1()
    {
        return date1.getCalendar();
    }

    public Calendar getDateCalendar2()
    {
        return date2.getCalendar();
    }
}
