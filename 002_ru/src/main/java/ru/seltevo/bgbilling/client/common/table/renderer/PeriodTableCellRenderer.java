/*
 * Centred table renderer for Period values, formatted by TimeUtils.formatPeriod; DEFAULT is one
 * shared instance.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Отрисовка периода "дд.мм.гггг - дд.мм.гггг" по центру ячейки.
 */
public class PeriodTableCellRenderer
    extends DefaultTableCellRenderer
{
    public static final PeriodTableCellRenderer DEFAULT = new PeriodTableCellRenderer();

    public PeriodTableCellRenderer()
    {
        setHorizontalAlignment( SwingConstants.CENTER );
    }

    @Override
    protected void setValue( Object value )
    {
        // Other values get the default handling, which shows null as empty text and anything else
        // by its string form.
        super.setValue( value instanceof Period ? TimeUtils.formatPeriod( (Period)value ) : value );
    }
}
