/*
 * Table renderer that centres dates formatted with a given SimpleDateFormat pattern.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Отрисовка даты/времени по шаблону.
 */
public class DatetimeTableCellRenderer
    extends DefaultTableCellRenderer
{
    private final String pattern;

    public DatetimeTableCellRenderer( String pattern )
    {
        this.pattern = pattern;
        setHorizontalAlignment( SwingConstants.CENTER );
    }

    public static DatetimeTableCellRenderer DEFAULT_DDMMYYYY_HHMMSS()
    {
        // Each call returns a new renderer.
        return new DatetimeTableCellRenderer( "dd.MM.yyyy HH:mm:ss" );
    }

    @Override
    protected void setValue( Object value )
    {
        // A new formatter is made for each cell; null shows as empty text and non-Date values by
        // their string form.
        setText( value instanceof Date ? new SimpleDateFormat( pattern ).format( (Date)value ) : value == null ? "" : String.valueOf( value ) );
    }
}
