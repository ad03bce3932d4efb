/*
 * Table renderer that only sets the text alignment. LEFT and CENTER are shared static instances,
 * and each also has a factory that builds a new one; RIGHT exists only as a factory.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Отрисовка ячейки с заданным выравниванием текста.
 */
public class HorizontalAlignmentTableCellRenderer
    extends DefaultTableCellRenderer
{
    /**
     * Built by the factory methods below during class initialization; one component serves every
     * table that uses it.
     */
    public static final HorizontalAlignmentTableCellRenderer LEFT = LEFT();
    public static final HorizontalAlignmentTableCellRenderer CENTER = CENTER();

    public HorizontalAlignmentTableCellRenderer( int alignment )
    {
        setHorizontalAlignment( alignment );
    }

    public static HorizontalAlignmentTableCellRenderer LEFT()
    {
        return new HorizontalAlignmentTableCellRenderer( SwingConstants.LEFT );
    }

    public static HorizontalAlignmentTableCellRenderer CENTER()
    {
        return new HorizontalAlignmentTableCellRenderer( SwingConstants.CENTER );
    }

    public static HorizontalAlignmentTableCellRenderer RIGHT()
    {
        return new HorizontalAlignmentTableCellRenderer( SwingConstants.RIGHT );
    }
}
