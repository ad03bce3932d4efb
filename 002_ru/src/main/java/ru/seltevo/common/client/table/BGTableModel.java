package ru.seltevo.common.client.table;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.common.BGException;

/**
 * Модель таблицы строк типа T. Колонки задаются в initColumns через addColumn: значение колонки -
 * свойство строки с указанным именем (getter бина или атрибут XML-элемента). Выбранные строки
 * берутся из таблицы, к которой модель привязана.
 */
public abstract class BGTableModel<T>
    extends AbstractTableModel
{
    private static final Logger logger = LogManager.getLogger();

    private final String name;
    private List<Column> columns;
    private List<T> rows = new ArrayList<>();
    private JTable table;
    private Integer selectedId;

    public BGTableModel( String name )
    {
        this.name = name;
    }

    protected abstract void initColumns();

    /**
     * Columns are set up on first use, so initColumns may read fields of the subclass.
     */
    public List<Column> getColumns()
    {
        if( columns == null )
        {
            columns = new ArrayList<>();
            initColumns();
        }
        return columns;
    }

    public String getName()
    {
        return name;
    }

    public Column addColumnId()
    {
        return addColumn( "ID", 40, 60, 80, "id", true );
    }

    /**
     * Widths below 0 are not set.
     */
    public Column addColumn( String title, int minWidth, int prefWidth, int maxWidth, String property, boolean sortable )
    {
        Column column = new Column( title, minWidth, prefWidth, maxWidth, property, sortable );
        columns.add( column );
        return column;
    }

    public String getIdentifier( int column )
    {
        return getColumns().get( column ).property;
    }

    @Override
    public int getColumnCount()
    {
        return getColumns().size();
    }

    @Override
    public String getColumnName( int column )
    {
        return getColumns().get( column ).title;
    }

    @Override
    public int getRowCount()
    {
        return rows.size();
    }

    @Override
    public Object getValueAt( int rowIndex, int columnIndex )
    {
        try
        {
            return getValueAt( rows.get( rowIndex ), columnIndex );
        }
        catch( Exception e )
        {
            logger.error( e.getMessage(), e );
            return null;
        }
    }

    public Object getValueAt( T row, int column )
        throws BGException
    {
        return getValue( row, column );
    }

    /**
     * The row's property named by the column: an attribute of an XML element, else the value of
     * its getter (getX or isX).
     */
    public Object getValue( T row, int column )
        throws BGException
    {
        String property = getIdentifier( column );
        if( row instanceof Element )
        {
            return ((Element)row).getAttribute( property );
        }
        if( row instanceof String[][] )
        {
            // строка - пары {ключ, значение}
            for( String[] pair : (String[][])row )
            {
                if( pair != null && pair.length > 1 && property.equals( pair[0] ) )
                {
                    return pair[1];
                }
            }
            return null;
        }
        String suffix = Character.toUpperCase( property.charAt( 0 ) ) + property.substring( 1 );
        for( String prefix : new String[] { "get", "is" } )
        {
            try
            {
                Method method = row.getClass().getMethod( prefix + suffix );
                return method.invoke( row );
            }
            catch( NoSuchMethodException e )
            {
                // the next prefix
            }
            catch( Exception e )
            {
                throw new BGException( e );
            }
        }
        return null;
    }

    /**
     * The row selected before (by its id), or the one setSelectedRow(id) waits for, stays selected;
     * where it is gone nothing is. The table's selection model is set aside while the rows change,
     * and the selection stays adjusting until the current event is done, so its listeners get one
     * event with the final selection (also of a setSelectedRow right after), not an empty one.
     */
    public void setData( List<T> data )
    {
        T selected = getSelectedRow();
        Integer id = selected == null ? selectedId : selected instanceof ru.seltevo.common.model.Id ? (Integer)((ru.seltevo.common.model.Id)selected).getId() : null;
        ListSelectionModel selection = table != null ? table.getSelectionModel() : null;
        if( selection != null )
        {
            table.setSelectionModel( new DefaultListSelectionModel() );
        }
        rows = data != null ? new ArrayList<>( data ) : new ArrayList<>();
        fireTableDataChanged();
        if( selection != null )
        {
            table.setSelectionModel( selection );
            selection.setValueIsAdjusting( true );
            selection.clearSelection();
            if( id != null )
            {
                setSelectedRow( id );
            }
            SwingUtilities.invokeLater( () -> selection.setValueIsAdjusting( false ) );
        }
        selectedId = null;
    }

    public List<T> getRows()
    {
        return rows;
    }

    public void deleteRow( T row )
    {
        int index = rows.indexOf( row );
        if( index >= 0 )
        {
            rows.remove( index );
            fireTableRowsDeleted( index, index );
        }
    }

    /**
     * Called by the table that shows this model.
     */
    public void setTable( JTable table )
    {
        this.table = table;
    }

    /**
     * The row selected in the bound table, or null.
     */
    public T getSelectedRow()
    {
        if( table == null || table.getSelectedRow() < 0 )
        {
            return null;
        }
        return rows.get( table.convertRowIndexToModel( table.getSelectedRow() ) );
    }

    /**
     * The selected row's value of the column with the property, as a string; null without a
     * selection.
     */
    public String getValueFromSelectedRow( String property )
    {
        T row = getSelectedRow();
        if( row == null )
        {
            return null;
        }
        for( int i = 0; i < getColumnCount(); i++ )
        {
            if( property.equals( getIdentifier( i ) ) )
            {
                Object value = getValueAt( rows.indexOf( row ), i );
                return value == null ? null : String.valueOf( value );
            }
        }
        return null;
    }

    /**
     * Колонка таблицы.
     */
    public static class Column
        extends ru.seltevo.common.client.table.Column
    {
        private final String title;
        private final int minWidth;
        private final int prefWidth;
        private final int maxWidth;
        private final String property;
        private final boolean sortable;
        private TableCellRenderer renderer;

        Column( String title, int minWidth, int prefWidth, int maxWidth, String property, boolean sortable )
        {
            this.title = title;
            this.minWidth = minWidth;
            this.prefWidth = prefWidth;
            this.maxWidth = maxWidth;
            this.property = property;
            this.sortable = sortable;
        }

        public void setTableCellRenderer( TableCellRenderer renderer )
        {
            this.renderer = renderer;
        }

        public TableCellRenderer getTableCellRenderer()
        {
            return renderer;
        }

        public int getMinWidth()
        {
            return minWidth;
        }

        public int getPrefWidth()
        {
            return prefWidth;
        }

        public int getMaxWidth()
        {
            return maxWidth;
        }

        public boolean isSortable()
        {
            return sortable;
        }

        private Class<?> type;
    }

    /**
     * Колонка со значениями класса type.
     */
    public Column addColumn( String title, Class<?> type, int minWidth, int prefWidth, int maxWidth, String property, boolean sortable )
    {
        Column column = addColumn( title, minWidth, prefWidth, maxWidth, property, sortable );
        column.type = type;
        if( type == Column.DateTime.class )
        {
            column.setTableCellRenderer( new DatetimeTableCellRenderer( "dd.MM.yyyy HH:mm:ss" ) );
        }
        return column;
    }

    @Override
    public Class<?> getColumnClass( int column )
    {
        Class<?> type = getColumns().get( column ).type;
        return type != null ? type : super.getColumnClass( column );
    }

    /**
     * Выделяет строку в привязанной таблице и прокручивает к ней.
     */
    public void setSelectedRow( T row )
    {
        int index = rows.indexOf( row );
        if( table != null && index >= 0 )
        {
            int view = table.convertRowIndexToView( index );
            table.getSelectionModel().setSelectionInterval( view, view );
            table.scrollRectToVisible( table.getCellRect( view, 0, true ) );
        }
    }

    public Column addColumn( String title, int minWidth, int prefWidth, int maxWidth, String property )
    {
        return addColumn( title, minWidth, prefWidth, maxWidth, property, false );
    }

    public Column addColumn( String title, int minWidth, int prefWidth, int maxWidth, String property, boolean sortable, TableCellRenderer renderer )
    {
        Column column = addColumn( title, minWidth, prefWidth, maxWidth, property, sortable );
        column.setTableCellRenderer( renderer );
        return column;
    }

    /**
     * Номер выбранной строки таблицы (-1 - нет).
     */
    public int getSelectedRowIndex()
    {
        return table != null ? table.getSelectedRow() : -1;
    }

    public List<T> getSelectedRows()
    {
        List<T> result = new ArrayList<>();
        if( table != null )
        {
            for( int row : table.getSelectedRows() )
            {
                result.add( getRows().get( table.convertRowIndexToModel( row ) ) );
            }
        }
        return result;
    }

    public Column addColumn( String title, String property, boolean sortable )
    {
        return addColumn( title, -1, -1, -1, property, sortable );
    }

    /**
     * Selects the row whose getId() is id in the bound table; without such a row nothing is
     * selected until setData brings it.
     */
    public void setSelectedRow( int id )
    {
        for( int i = 0; table != null && i < rows.size(); i++ )
        {
            if( rows.get( i ) instanceof ru.seltevo.common.model.Id && ((ru.seltevo.common.model.Id)rows.get( i )).getId() == id )
            {
                int view = table.convertRowIndexToView( i );
                table.getSelectionModel().setSelectionInterval( view, view );
                return;
            }
        }
        if( table != null )
        {
            table.clearSelection();
            selectedId = id;
        }
    }

    /**
     * Selects the rows whose getId() is in ids.
     */
    public void setSelectedRows( java.util.Set<Integer> ids )
    {
        if( table == null )
        {
            return;
        }
        table.clearSelection();
        for( int i = 0; i < rows.size(); i++ )
        {
            if( rows.get( i ) instanceof ru.seltevo.common.model.Id && ids.contains( ((ru.seltevo.common.model.Id)rows.get( i )).getId() ) )
            {
                int view = table.convertRowIndexToView( i );
                table.getSelectionModel().addSelectionInterval( view, view );
            }
        }
    }

    /**
     * Добавляет строку в конец таблицы.
     */
    public void addRow( T row )
    {
        rows.add( row );
        fireTableRowsInserted( rows.size() - 1, rows.size() - 1 );
    }
}
