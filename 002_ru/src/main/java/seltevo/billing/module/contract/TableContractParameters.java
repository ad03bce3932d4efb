/*
 * Three-column table of contract parameters built from XML. setRowsData clears the model and adds
 * one row per child element that passes the type and filled-value filters. Column 0 holds a
 * ContractParameterTableRow, and its type decides per row whether the value cell can be edited,
 * whether it uses checkbox rendering, and whether the name is bold. Flag values are stored as
 * Boolean so that the checkbox renderer and editor get the value class they expect.
 */
package seltevo.billing.module.contract;

import java.awt.Font;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Таблица параметров договора: параметр (ContractParameterTableRow), значение, ссылка на историю.
 * Текст (тип 1) и флаг (тип 5) меняются в самой таблице; разделитель (тип 10) выделен и без значения.
 */
public class TableContractParameters
    extends JTable
{
    /**
     * Parameter type codes as read from the item's pt attribute.
     */
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_FLAG = 5;
    private static final int TYPE_SEPARATOR = 10;

    public TableContractParameters()
    {
        // The model starts empty, and the third, history column has an empty header.
        super( new DefaultTableModel( new Object[] { "Параметр", "Значение", "" }, 0 ) );
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        setRowHeight( 22 );
        getColumnModel().getColumn( 0 ).setPreferredWidth( 250 );
        getColumnModel().getColumn( 1 ).setPreferredWidth( 500 );
        getColumnModel().getColumn( 2 ).setMaxWidth( 70 );
        getColumnModel().getColumn( 0 ).setCellRenderer( new DefaultTableCellRenderer()
        {
            @Override
            protected void setValue( Object value )
            {
                super.setValue( value );
                // Separator rows are bold. Other rows are set to PLAIN explicitly because the same
                // renderer component is reused for every cell.
                boolean separator = value instanceof ContractParameterTableRow && ((ContractParameterTableRow)value).getParameterType() == TYPE_SEPARATOR;
                setFont( getFont().deriveFont( separator ? Font.BOLD : Font.PLAIN ) );
            }
        } );
    }

    /**
     * Строки из элементов item (pid, pt, title, value) узла parameters: только типа typeFilter (null - любого) и, с filledOnly, только заполненные.
     */
    public void setRowsData( Node parameters, String typeFilter, boolean filledOnly )
    {
        DefaultTableModel model = (DefaultTableModel)getModel();
        // Clearing comes before the null check, so a null node leaves an empty table.
        model.setRowCount( 0 );
        if( parameters == null )
        {
            return;
        }
        for( Element item : XMLUtils.elements( parameters.getChildNodes() ) )
        {
            // A missing or non-numeric pt becomes 0.
            int type = Utils.parseInt( item.getAttribute( "pt" ), 0 );
            String value = item.getAttribute( "value" );
            // The filter compares the decimal text of the type, so "5" matches pt 5 but "05"
            // matches nothing. A missing value attribute reads as an empty string, so filledOnly
            // drops it.
            if( (typeFilter != null && !typeFilter.equals( String.valueOf( type ) )) || (filledOnly && value.isEmpty()) )
            {
                continue;
            }
            ContractParameterTableRow row = new ContractParameterTableRow( Utils.parseInt( item.getAttribute( "pid" ), 0 ), type, item.getAttribute( "title" ), value );
            // A flag is true only for the exact text "1". Separator rows get no history text.
            model.addRow( new Object[] { row, type == TYPE_FLAG ? Boolean.valueOf( "1".equals( value ) ) : value, type == TYPE_SEPARATOR ? "" : "история" } );
        }
    }

    private int getType( int row )
    {
        // Assumes every row has a ContractParameterTableRow in column 0, which holds for rows
        // added by setRowsData.
        return ((ContractParameterTableRow)getValueAt( row, 0 )).getParameterType();
    }

    @Override
    public boolean isCellEditable( int row, int column )
    {
        // Only the value cell of a text or flag row is editable.
        return column == 1 && (getType( row ) == TYPE_TEXT || getType( row ) == TYPE_FLAG);
    }

    @Override
    public TableCellRenderer getCellRenderer( int row, int column )
    {
        // DefaultTableModel reports Object for every column, so flag cells need the Boolean
        // renderer explicitly to show a checkbox.
        return column == 1 && getType( row ) == TYPE_FLAG ? getDefaultRenderer( Boolean.class ) : super.getCellRenderer( row, column );
    }

    @Override
    public TableCellEditor getCellEditor( int row, int column )
    {
        return column == 1 && getType( row ) == TYPE_FLAG ? getDefaultEditor( Boolean.class ) : super.getCellEditor( row, column );
    }
}
