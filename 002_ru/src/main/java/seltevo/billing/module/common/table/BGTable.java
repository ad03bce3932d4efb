/*
 * JTable whose view columns are BGTableColumn objects, each paired with one column of a
 * DefaultTableModel named by the column id; rows are added and read by those ids. addColumn keeps
 * view and model columns in step, and setHeader rebuilds both from a module XML document.
 */
package seltevo.billing.module.common.table;

import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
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
        // Rows are model rows, not view rows; columns are matched by model column name, which for
        // BGTableColumn is its id.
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

    private DefaultTableModel rowsModel()
    {
        // Any other model is replaced by an empty DefaultTableModel, dropping its rows and
        // columns.
        if( !(getModel() instanceof DefaultTableModel) )
        {
            setModel( new DefaultTableModel() );
        }
        return (DefaultTableModel)getModel();
    }

    /**
     * Колонка с кодом id модели: заголовок, ширины (наименьшая, обычная, наибольшая; -1 - не задана), можно ли менять значения.
     */
    public void addColumn( String id, String title, int[] widths, boolean editable )
    {
        addColumn( BGTableColumn.getInstance( id, title, widths, editable, "" ) );
    }

    @Override
    public void addColumn( TableColumn column )
    {
        if( column instanceof BGTableColumn )
        {
            // Turned off so adding a model column does not make JTable rebuild the view columns
            // from the model and lose the BGTableColumn objects.
            setAutoCreateColumnsFromModel( false );
            DefaultTableModel model = rowsModel();
            model.addColumn( column.getIdentifier() );
            // The new model column is last, so its index is the count minus one; columns of other
            // types reach only the view.
            column.setModelIndex( model.getColumnCount() - 1 );
        }
        super.addColumn( column );
    }

    public void removeColumns()
    {
        while( getColumnCount() > 0 )
        {
            // Removes view columns from the front until none are left, then empties the model
            // columns.
            removeColumn( getColumnModel().getColumn( 0 ) );
        }
        rowsModel().setColumnCount( 0 );
    }

    public void removeRows()
    {
        rowsModel().setRowCount( 0 );
    }

    public void addRow( Vector<?> row )
    {
        rowsModel().addRow( row );
    }

    /**
     * Строка по кодам колонок.
     */
    public void addRow( Map<String, String> row )
    {
        DefaultTableModel model = rowsModel();
        Object[] values = new Object[model.getColumnCount()];
        for( int i = 0; i < values.length; i++ )
        {
            // Keys are matched to model column names; a missing key leaves null in that cell, and
            // keys with no column are ignored.
            values[i] = row.get( String.valueOf( model.getColumnName( i ) ) );
        }
        model.addRow( values );
    }

    /**
     * Значение строки row модели в колонке с кодом id текстом (null - нет колонки или значения).
     */
    public String getColumnValueString( int row, String id )
    {
        TableModel model = getModel();
        for( int i = 0; i < model.getColumnCount(); i++ )
        {
            if( id.equals( model.getColumnName( i ) ) )
            {
                Object value = model.getValueAt( row, i );
                return value == null ? null : String.valueOf( value );
            }
        }
        return null;
    }

    @Override
    public boolean isCellEditable( int row, int column )
    {
        TableColumn tableColumn = getColumnModel().getColumn( column );
        // column is a view index; columns of other types are never editable.
        return tableColumn instanceof BGTableColumn && ((BGTableColumn)tableColumn).isEditable();
    }

    public void removeRow( int row )
    {
        rowsModel().removeRow( row );
    }

    /**
     * Колонки из описания модуля: элементы column (id, title, width "наименьшая,обычная,наибольшая", editable)
     * таблицы table с именем name.
     */
    public void setHeader( String rbName, org.w3c.dom.Document moduleDoc, String name )
    {
        removeColumns();
        for( org.w3c.dom.Element column : ru.seltevo.common.XMLUtils.selectElements( moduleDoc, "//table[@name='" + name + "']/column" ) )
        {
            int[] widths = { -1, -1, -1 };
            String[] parts = column.getAttribute( "width" ).split( "," );
            // Width text 50,100 gives 50, 100, -1; parts past the third are ignored, and each part
            // goes through Utils.parseInt with -1 as fallback.
            for( int i = 0; i < parts.length && i < widths.length; i++ )
            {
                widths[i] = ru.seltevo.common.Utils.parseInt( parts[i].trim(), -1 );
            }
            // Only the exact attribute value true makes a column editable.
            addColumn( column.getAttribute( "id" ), column.getAttribute( "title" ), widths, "true".equals( column.getAttribute( "editable" ) ) );
        }
    }
}
