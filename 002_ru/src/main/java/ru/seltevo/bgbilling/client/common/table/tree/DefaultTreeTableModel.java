/*
 * Flattens a tree of TreeNode objects into rows, one per node in depth-first order, and shows each
 * title in one column indented by depth. nodes and depths are parallel lists: index i holds row i
 * and its depth. The table given through setTable lets getSelectedNode turn the selected row into
 * a node.
 */
package ru.seltevo.bgbilling.client.common.table.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Модель дерева-таблицы: дерево показывается раскрытым, по строке на узел, наименование с отступом
 * по глубине.
 */
public class DefaultTreeTableModel<T>
    extends AbstractTableModel
{
    private final List<TreeNode<T>> nodes = new ArrayList<>();
    private final List<Integer> depths = new ArrayList<>();
    private JTable table;

    public void setRoot( TreeNode<T> root )
    {
        nodes.clear();
        depths.clear();
        // The root becomes row 0 at depth 0; each node comes before its children, and they come
        // before the node's next sibling.
        add( root, 0 );
        fireTableDataChanged();
    }

    private void add( TreeNode<T> node, int depth )
    {
        nodes.add( node );
        depths.add( depth );
        for( TreeNode<T> child : node.children )
        {
            add( child, depth + 1 );
        }
    }

    void setTable( JTable table )
    {
        this.table = table;
    }

    public TreeNode<T> getSelectedNode()
    {
        // The selected row index is used directly as the index into nodes; with no table or no
        // selection the result is null.
        return table == null || table.getSelectedRow() < 0 ? null : nodes.get( table.getSelectedRow() );
    }

    @Override
    public int getRowCount()
    {
        return nodes.size();
    }

    @Override
    public int getColumnCount()
    {
        return 1;
    }

    @Override
    public Object getValueAt( int row, int column )
    {
        // Four spaces per level: a node at depth 2 shows as eight spaces followed by its title.
        return "    ".repeat( depths.get( row ) ) + nodes.get( row ).title;
    }
}
