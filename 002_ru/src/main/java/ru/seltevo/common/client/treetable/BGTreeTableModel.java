/*
 * Flattens a tree into table rows: setData walks the root and, reflectively, each node's
 * getChildren() in preorder, storing every node and its depth in two parallel lists. Columns are
 * three parallel lists of title, property and editable flag; a Class entry marks a column that
 * shows the node itself, a String entry names a getter. Selection queries read the bound table's
 * selected indices directly as indices into rows.
 */
package ru.seltevo.common.client.treetable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;

/**
 * Модель дерева-таблицы: дерево из корня (root) и дочерних узлов (getChildren() узла) показывается
 * раскрытым, по строке на узел. Колонка с классом узла показывает сам узел, остальные - свойство
 * узла по имени.
 */
public abstract class BGTreeTableModel<T>
    extends AbstractTableModel
{
    private static final Logger logger = LogManager.getLogger();

    private final String name;
    private final List<String> titles = new ArrayList<>();
    /**
     * Holds a Class for node columns or a property name String; isNodeColumn and getValue test
     * which.
     */
    private final List<Object> properties = new ArrayList<>();
    private final List<Boolean> editables = new ArrayList<>();
    private final List<T> rows = new ArrayList<>();
    /**
     * Depth of each row at the same index as rows; the root is 0.
     */
    private final List<Integer> depths = new ArrayList<>();
    private JTable table;

    /**
     * Kept so setSelectedRow can skip the root's row.
     */
    protected T root;

    public BGTreeTableModel( String name )
    {
        this.name = name;
        // initColumns runs inside this constructor, before a subclass's own field initializers, so
        // it can't rely on those fields.
        initColumns();
    }

    protected abstract void initColumns();

    public String getName()
    {
        return name;
    }

    /**
     * Колонка, показывающая сам узел (с отступом по глубине и значком).
     */
    public void addColumn( String title, Class<?> nodeClass, boolean editable )
    {
        titles.add( title );
        properties.add( nodeClass );
        editables.add( editable );
    }

    public void addColumn( String title, String property, boolean editable )
    {
        titles.add( title );
        properties.add( property );
        editables.add( editable );
    }

    public void addColumnId()
    {
        addColumn( "ID", "id", false );
    }

    public void setData( T root )
    {
        this.root = root;
        // Both lists are cleared and refilled together so their indices stay aligned; a null root
        // gives an empty table.
        rows.clear();
        depths.clear();
        if( root != null )
        {
            add( root, 0 );
        }
        fireTableDataChanged();
    }

    @SuppressWarnings("unchecked")
    private void add( T node, int depth )
    {
        // A node goes in before its children, giving preorder: root, child A, A's children, then
        // child B.
        rows.add( node );
        depths.add( depth );
        try
        {
            // Looked up on the node's runtime class; when missing or failing, the error is logged
            // and the node stays as a row without children.
            Method method = node.getClass().getMethod( "getChildren" );
            List<T> children = (List<T>)method.invoke( node );
            if( children != null )
            {
                children.forEach( child -> add( child, depth + 1 ) );
            }
        }
        catch( Exception e )
        {
            logger.error( e.getMessage(), e );
        }
    }

    public void setTable( JTable table )
    {
        this.table = table;
    }

    public int getDepth( int row )
    {
        return depths.get( row );
    }

    public T getRow( int row )
    {
        return rows.get( row );
    }

    public boolean isNodeColumn( int column )
    {
        return properties.get( column ) instanceof Class;
    }

    public Icon getIcon( T value )
    {
        return null;
    }

    @Override
    public int getRowCount()
    {
        return rows.size();
    }

    @Override
    public int getColumnCount()
    {
        return titles.size();
    }

    @Override
    public String getColumnName( int column )
    {
        return titles.get( column );
    }

    @Override
    public boolean isCellEditable( int row, int column )
    {
        // Editability is per column only; the row is ignored.
        return editables.get( column );
    }

    @Override
    public Object getValueAt( int row, int column )
    {
        try
        {
            // A getter failure is logged and shows as an empty cell.
            return getValue( rows.get( row ), column );
        }
        catch( BGException e )
        {
            logger.error( e.getMessage(), e );
            return null;
        }
    }

    /**
     * Узел для колонки узла, иначе значение свойства узла (getX).
     */
    public Object getValue( T value, int column )
        throws BGException
    {
        Object property = properties.get( column );
        if( property instanceof Class )
        {
            return value;
        }
        // For example property "id" becomes getId; only the get prefix is tried.
        String getter = "get" + Character.toUpperCase( property.toString().charAt( 0 ) ) + property.toString().substring( 1 );
        try
        {
            return value.getClass().getMethod( getter ).invoke( value );
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
    }

    public T getSelectedRow()
    {
        // The selected table index is used directly as an index into rows.
        return table == null || table.getSelectedRow() < 0 ? null : rows.get( table.getSelectedRow() );
    }

    /**
     * Выбранные узлы; null, если ничего не выбрано.
     */
    public List<T> getSelectedRows()
    {
        if( table == null || table.getSelectedRowCount() == 0 )
        {
            // Returns null, not an empty list, when nothing is selected, so callers must check for
            // it.
            return null;
        }
        List<T> result = new ArrayList<>();
        for( int row : table.getSelectedRows() )
        {
            result.add( rows.get( row ) );
        }
        return result;
    }

    /**
     * Выбирает строку узла с кодом id (узлы - наследники Id).
     */
    public void setSelectedRow( int id )
    {
        for( int row = 0; table != null && row < rows.size(); row++ )
        {
            // The root's row is never selected even if its id matches, non-Id nodes are skipped,
            // and without a match the selection is left as it was.
            if( rows.get( row ) != root && rows.get( row ) instanceof Id && ((Id)rows.get( row )).getId() == id )
            {
                table.setRowSelectionInterval( row, row );
                return;
            }
        }
    }
}
