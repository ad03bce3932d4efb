/*
 * Renders a Boolean cell as a radio button; the same button is reused for every cell it draws.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.awt.Component;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Значение-флаг ячейки как переключатель (одна выбранная строка из нескольких).
 */
public class RadioTableCellRenderer
    extends JRadioButton
    implements TableCellRenderer
{
    /**
     * @param horizontalAlignment - выравнивание (SwingConstants; 0 - по центру)
     */
    public RadioTableCellRenderer( int horizontalAlignment )
    {
        setHorizontalAlignment( horizontalAlignment );
    }

    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
    {
        // Only Boolean.TRUE selects it; null or any other value leaves it unselected. The
        // background follows the table's selection colours, because the same button is returned
        // for each cell.
        setSelected( Boolean.TRUE.equals( value ) );
        setBackground( isSelected ? table.getSelectionBackground() : table.getBackground() );
        return this;
    }
}
