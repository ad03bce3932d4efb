/*
 * Wraps one calendar button in a left-aligned panel with zero gaps, so it lines up with
 * neighbouring controls; the date is read straight from the button.
 */
package seltevo.billing.module.common;

import java.awt.FlowLayout;
import java.util.Calendar;

import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.BGCalendarButton;

/**
 * Дата (кнопка-календарь) без рамки; пустая - не задана.
 */
public class BGControlPanelDateNoB
    extends JPanel
{
    private final BGCalendarButton date = new BGCalendarButton();

    public BGControlPanelDateNoB()
    {
        super( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        add( date );
    }

    /**
     * Выбранная дата или null.
     */
    public Calendar getDateCalendar()
    {
        return date.getCalendar();
    }
}
