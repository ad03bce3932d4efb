/*
 * Right-aligned table renderer that formats numbers with a DecimalFormat pattern; INTEGER is one
 * shared instance, while the factory methods make new ones.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.text.DecimalFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Отрисовка числа по шаблону, выравнивание вправо.
 */
public class DecimalTableCellRenderer
    extends DefaultTableCellRenderer
{
    private final String pattern;

    public DecimalTableCellRenderer( String pattern )
    {
        this.pattern = pattern;
        setHorizontalAlignment( SwingConstants.RIGHT );
    }

    public static DecimalTableCellRenderer INTEGER()
    {
        return new DecimalTableCellRenderer( "0" );
    }

    public static DecimalTableCellRenderer DEFAULT()
    {
        return new DecimalTableCellRenderer( "0.00" );
    }

    @Override
    protected void setValue( Object value )
    {
        // With 0.00, 3.456 shows as 3.46 and 2 as 2.00; with 0, 2.5 shows as 2, since rounding is
        // half-even. Null shows empty, other values as text.
        setText( value instanceof Number ? new DecimalFormat( pattern ).format( value ) : value == null ? "" : String.valueOf( value ) );
    }

    public static final DecimalTableCellRenderer INTEGER = INTEGER();
}
