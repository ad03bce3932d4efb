package seltevo.billing.module.common.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Таблица, значения строк которой читаются по имени колонки.
 */
public class BGTable
    extends JTable
{
    /**
     * The value in the model row of the column named column, or null if there is no such column.
     */
    public String getRowId( int row, String column )
    {
        TableModel model = getModel();
        for( int i = 0; i < model.getColumnCount(); i++ )
        {
            if( column.equals( model.getColumnName( i ) ) )
            {
                Object value = model.getValueAt( row, i );
                return value == null ? null : String.valueOf( value );
            }
        }
        return null;
    }
}
