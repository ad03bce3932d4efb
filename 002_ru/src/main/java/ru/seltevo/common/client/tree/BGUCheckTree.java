/*
 * Shows a tree of Id elements with a check box per node, keeping the checked state as one set of
 * element ids rather than per node. setData builds Swing nodes recursively from the model's
 * getChildren and clears the checks. A click toggles the clicked node and all its descendants. The
 * renderer reads the same set, so every change ends with a repaint, and nodes sharing an id share
 * one check state.
 */
package ru.seltevo.common.client.tree;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import ru.seltevo.common.model.Id;

/**
 * Дерево элементов с отметками: щелчок отмечает или снимает отметку с элемента и его потомков.
 */
public class BGUCheckTree<T extends Id>
    extends JTree
{
    private final BGCheckTreeModel<T> model;
    /**
     * Ids of checked elements; the one state read and written by the click handler, renderer,
     * setChecked, getChecked and getSelectedItems.
     */
    private final Set<Integer> checked = new HashSet<>();

    public BGUCheckTree( BGCheckTreeModel<T> model )
    {
        // Starts with an empty model until setData replaces it.
        super( new DefaultTreeModel( null ) );
        this.model = model;
        setCellRenderer( new Renderer() );
        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                TreePath path = getPathForLocation( e.getX(), e.getY() );
                if( path != null )
                {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                    // The new state is the opposite of the clicked node's own state and is pushed
                    // to every descendant whatever its current state.
                    check( node, !checked.contains( value( node ).getId() ) );
                    repaint();
                }
            }
        } );
    }

    /**
     * Новое дерево без отметок.
     */
    public void setData( T root )
    {
        checked.clear();
        setModel( new DefaultTreeModel( root != null ? node( root ) : null ) );
    }

    public void expand()
    {
        // getRowCount grows as rows expand, so the loop also reaches rows revealed by earlier
        // expansions and opens the whole tree.
        for( int i = 0; i < getRowCount(); i++ )
        {
            expandRow( i );
        }
    }

    public void setChecked( Set<Integer> ids )
    {
        checked.clear();
        // Replaces the checks rather than merging them; ids with no node in the tree are kept and
        // still returned by getChecked.
        checked.addAll( ids );
        repaint();
    }

    public Set<Integer> getChecked()
    {
        // A read-only view, so it reflects checks made after the call.
        return Collections.unmodifiableSet( checked );
    }

    /**
     * Отмеченные элементы.
     */
    public List<T> getSelectedItems()
    {
        List<T> result = new ArrayList<>();
        Object root = getModel().getRoot();
        if( root != null )
        {
            // Preorder walk, so results come parent first in display order.
            for( Object node : Collections.list( ((DefaultMutableTreeNode)root).preorderEnumeration() ) )
            {
                T value = value( (DefaultMutableTreeNode)node );
                if( checked.contains( value.getId() ) )
                {
                    result.add( value );
                }
            }
        }
        return result;
    }

    private DefaultMutableTreeNode node( T value )
    {
        DefaultMutableTreeNode result = new DefaultMutableTreeNode( value );
        // Builds the subtree depth first, in getChildren order.
        for( T child : model.getChildren( value ) )
        {
            result.add( node( child ) );
        }
        return result;
    }

    private void check( DefaultMutableTreeNode node, boolean check )
    {
        if( check )
        {
            checked.add( value( node ).getId() );
        }
        else
        {
            checked.remove( value( node ).getId() );
        }
        for( Object child : Collections.list( node.children() ) )
        {
            check( (DefaultMutableTreeNode)child, check );
        }
    }

    @SuppressWarnings( "unchecked" )
    private T value( DefaultMutableTreeNode node )
    {
        return (T)node.getUserObject();
    }

    private class Renderer
        extends JPanel
        implements TreeCellRenderer
    {
        private final JCheckBox box = new JCheckBox();
        private final JLabel label = new JLabel();

        Renderer()
        {
            super( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
            setOpaque( false );
            box.setOpaque( false );
            add( box );
            add( label );
        }

        @Override
        public Component getTreeCellRendererComponent( JTree tree, Object node, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus )
        {
            T value = value( (DefaultMutableTreeNode)node );
            // One panel is reused for every cell, so each call resets box, text and icon.
            box.setSelected( checked.contains( value.getId() ) );
            label.setText( String.valueOf( value ) );
            label.setIcon( model.getIcon( value ) );
            return this;
        }
    }

    /**
     * Дерево элементов класса type, дочерние - getChildren() элемента.
     */
    public BGUCheckTree( Class<T> type )
    {
        // Uses the class name as the model name.
        this( new BGCheckTreeModel<>( type.getName(), type ) );
    }

    /**
     * Дерево с отмеченными элементами ids.
     */
    public void setData( T root, Set<Integer> ids )
    {
        setData( root );
        // Order matters: setData clears the checks, so they are set after it.
        setChecked( ids );
    }
}
