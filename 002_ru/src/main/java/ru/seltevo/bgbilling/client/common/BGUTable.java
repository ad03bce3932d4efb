/*
 * JTable that, when given a BGTableModel, links the model back to itself and configures column
 * widths, renderers and a new TableRowSorter from the model's column descriptions; other models
 * get plain JTable behaviour. setAutoRowHeight resizes rows after model changes, and getSort turns
 * the sorter's keys into property strings built from the model's column identifiers.
 */
package ru.seltevo.bgbilling.client.common;

import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import ru.seltevo.common.client.table.BGTableModel;

/**
 * Таблица для BGTableModel: ширины, отрисовка и сортировка колонок берутся из модели, а модель
 * узнаёт от таблицы выбранные строки.
 */
public class BGUTable
    extends JTable
{
    public BGUTable( BGTableModel<?> model )
    {
        // JTable() already installs a default model through the overridden setModel, where the
        // BGTableModel branch is skipped.
        super();
        // A null model keeps the default empty one.
        if( model != null )
        {
            setModel( model );
        }
    }

    @Override
    public void setModel( TableModel model )
    {
        super.setModel( model );
        if( model instanceof BGTableModel )
        {
            BGTableModel<?> tableModel = (BGTableModel<?>)model;
            tableModel.setTable( this );
            // A new sorter is built for each model, so sort state does not carry over from the
            // previous model.
            TableRowSorter<TableModel> sorter = new TableRowSorter<>( model );
            List<BGTableModel.Column> columns = tableModel.getColumns();
            for( int i = 0; i < columns.size(); i++ )
            {
                BGTableModel.Column column = columns.get( i );
                // Column model index i is taken to match model column i, as holds right after
                // setModel with automatically created columns.
                TableColumn tableColumn = getColumnModel().getColumn( i );
                // A negative width means unset; e.g. min -1 and pref 120 keep the default minimum
                // and set the preferred width to 120.
                if( column.getMinWidth() >= 0 )
                {
                    tableColumn.setMinWidth( column.getMinWidth() );
                }
                if( column.getMaxWidth() >= 0 )
                {
                    tableColumn.setMaxWidth( column.getMaxWidth() );
                }
                if( column.getPrefWidth() >= 0 )
                {
                    tableColumn.setPreferredWidth( column.getPrefWidth() );
                }
                if( column.getTableCellRenderer() != null )
                {
                    tableColumn.setCellRenderer( column.getTableCellRenderer() );
                }
                sorter.setSortable( i, column.isSortable() );
            }
            setRowSorter( sorter );
        }
    }

    /**
     * Высота строк по самой высокой ячейке (многострочный текст).
     */
    public void setAutoRowHeight( boolean autoRowHeight )
    {
        if( autoRowHeight )
        {
            // Each call with true adds another listener, and false removes none. invokeLater
            // defers the resizing until the model event has been handled.
            getModel().addTableModelListener( e -> SwingUtilities.invokeLater( () -> {
                for( int row = 0; row < getRowCount(); row++ )
                {
                    // Starting from the default height means rows never shrink below it; each
                    // cell's prepared renderer supplies the height it needs.
                    int height = getRowHeight();
                    for( int column = 0; column < getColumnCount(); column++ )
                    {
                        height = Math.max( height, prepareRenderer( getCellRenderer( row, column ), row, column ).getPreferredSize().height );
                    }
                    setRowHeight( row, height );
                }
            } ) );
        }
    }

    /**
     * Сортировка таблицы: свойства колонок по порядку ключей сортировки, у убывающих - " desc".
     */
    public String[] getSort()
    {
        java.util.List<String> result = new java.util.ArrayList<>();
        if( getRowSorter() != null && getModel() instanceof BGTableModel )
        {
            for( javax.swing.RowSorter.SortKey key : getRowSorter().getSortKeys() )
            {
                // UNSORTED keys are skipped; e.g. keys (column 2 descending, column 0 ascending)
                // with identifiers date and id give ["date desc", "id"].
                if( key.getSortOrder() != javax.swing.SortOrder.UNSORTED )
                {
                    result.add( ((BGTableModel<?>)getModel()).getIdentifier( key.getColumn() ) + (key.getSortOrder() == javax.swing.SortOrder.DESCENDING ? " desc" : "") );
                }
            }
        }
        // Without a sorter or with a model other than BGTableModel, the result is an empty array.
        return result.toArray( new String[0] );
    }
}
