/*
 * Variant of the two-date period panel with a titled border and "с"/"по" labels, adding setters
 * that take Date or LocalDate and convert them to the Calendar the buttons hold.
 */
package ru.seltevo.bgbilling.client.common;

import java.time.LocalDate;
import java.util.Date;

import ru.seltevo.common.TimeUtils;

/**
 * Период действия в рамке: две даты, пустая дата - открытая граница.
 */
public class BGControlPanelPeriod
    extends BGControlPanelPeriodNoB
{
    public BGControlPanelPeriod()
    {
        super( true );
        setBorder( new BGTitleBorder( " Период действия " ) );
    }

    public void setDateFrom( Date date )
    {
        setDateCalendar1( TimeUtils.convertDateToCalendar( date ) );
    }

    public void setDateTo( Date date )
    {
        setDateCalendar2( TimeUtils.convertDateToCalendar( date ) );
    }

    public void setLocalDateFrom( LocalDate date )
    {
        // A null LocalDate is passed on as a null Date instead of being converted.
        setDateFrom( date != null ? java.sql.Date.valueOf( date ) : null );
    }

    public void setLocalDateTo( LocalDate date )
    {
        setDateTo( date != null ? java.sql.Date.valueOf( date ) : null );
    }
}
