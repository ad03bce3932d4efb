/*
 * Table of an object's parameters filled from a list of ContractObjectParameterDTO. Each row keeps
 * an ObjectParameterTableRow in column 0, and its type decides per row whether the value cell can
 * be edited and whether it uses the Boolean checkbox renderer and editor. Unlike the contract
 * table, there is no separator type, and the history text depends on the DTO's history icon.
 */
package seltevo.billing.module.contract.object.table;

import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectParameterDTO;

/**
 * Таблица параметров объекта: параметр (ObjectParameterTableRow), значение, ссылка на историю.
 * Текст (тип 1) и флаг (тип 5) меняются в самой таблице.
 */
public class TableObjectParameters
    extends JTable
{
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_FLAG = 5;

    public TableObjectParameters()
    {
        super( new DefaultTableModel( new Object[] { "Параметр", "Значение", "" }, 0 ) );
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        setRowHeight( 22 );
        getColumnModel().getColumn( 0 ).setPreferredWidth( 250 );
        getColumnModel().getColumn( 1 ).setPreferredWidth( 500 );
        getColumnModel().getColumn( 2 ).setMaxWidth( 70 );
    }

    public void setRowsData( List<ContractObjectParameterDTO> parameters )
    {
        DefaultTableModel model = (DefaultTableModel)getModel();
        model.setRowCount( 0 );
        // The list must not be null. The rows are rebuilt from scratch on every call.
        for( ContractObjectParameterDTO parameter : parameters )
        {
            // A null value becomes an empty string, so both the flag test and the text cell see
            // non-null text.
            String value = parameter.getValue() != null ? parameter.getValue() : "";
            ObjectParameterTableRow row = new ObjectParameterTableRow( parameter.getId(), parameter.getTypeId(), parameter.getTitle(), value );
            // Flags are true only for "1". The history text appears only when the icon equals
            // "loopa".
            model.addRow( new Object[] { row, parameter.getTypeId() == TYPE_FLAG ? Boolean.valueOf( "1".equals( value ) ) : value,
                                         "loopa".equals( parameter.getHistoryIcon() ) ? "история" : "" } );
        }
    }

    private int getType( int row )
    {
        // Assumes column 0 holds an ObjectParameterTableRow, which holds for rows added by
        // setRowsData.
        return ((ObjectParameterTableRow)getValueAt( row, 0 )).getParameterType();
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
        // Flag cells hold a Boolean, but the model reports Object, so the checkbox renderer is
        // chosen per row here.
        return column == 1 && getType( row ) == TYPE_FLAG ? getDefaultRenderer( Boolean.class ) : super.getCellRenderer( row, column );
    }

    @Override
    public TableCellEditor getCellEditor( int row, int column )
    {
        return column == 1 && getType( row ) == TYPE_FLAG ? getDefaultEditor( Boolean.class ) : super.getCellEditor( row, column );
    }
}
