/*
 * Tree of ModTreeNode items drawn as check boxes: clicks toggle a node with its subtree, setCodes
 * and setDisabledNode set flags from id lists, and getCodes collects the ids of checked nodes
 * marked en. Every bulk operation walks a fresh preorder list of nodes, so it sees a new root from
 * setTreeTopNode; each change is followed by a repaint because the flags live in the nodes and the
 * model is not notified.
 */
package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ru.seltevo.common.Utils;

/**
 * Дерево с отметками. Коды дерева - коды (атрибут id) отмеченных узлов, которые можно отмечать (en), через запятую.
 * Щелчок по узлу отмечает или снимает отметку с него и всех его потомков.
 */
public class CheckTree
    extends JTree
{
    public CheckTree( ModTreeNode root )
    {
        super( new DefaultTreeModel( root ) );
        setCellRenderer( new CheckRenderer() );
        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                TreePath path = getPathForLocation( e.getX(), e.getY() );
                // Clicks outside any row give a null path and are ignored; disabled nodes cannot
                // be toggled by the mouse.
                if( path != null && path.getLastPathComponent() instanceof ModTreeNode )
                {
                    ModTreeNode node = (ModTreeNode)path.getLastPathComponent();
                    if( !node.isDisabled() )
                    {
                        // The new state is the inverse of the clicked node and is pushed to its
                        // subtree, whatever the children's previous states.
                        check( node, !node.isChecked() );
                        repaint();
                    }
                }
            }
        } );
    }

    /**
     * Replaces the whole tree; later setCodes, getCodes or search calls walk the new root.
     */
    public void setTreeTopNode( ModTreeNode node )
    {
        ((DefaultTreeModel)getModel()).setRoot( node );
    }

    public void setCodes( String codes )
    {
        // Every node is set: nodes whose id is in the list are checked, all others unchecked,
        // including nodes not marked en.
        Set<String> set = new HashSet<>( Utils.toList( codes, "," ) );
        for( ModTreeNode node : nodes() )
        {
            node.setChecked( set.contains( node.getAttribute( "id" ) ) );
        }
        repaint();
    }

    public String getCodes()
    {
        List<String> codes = new ArrayList<>();
        for( ModTreeNode node : nodes() )
        {
            // Nodes that are checked but not en are left out, so only en node ids come back.
            if( node.isEn() && node.isChecked() )
            {
                codes.add( node.getAttribute( "id" ) );
            }
        }
        return Utils.toString( codes );
    }

    /**
     * Узлы с этими кодами нельзя отмечать.
     */
    public void setDisabledNode( String codes )
    {
        Set<String> set = new HashSet<>( Utils.toList( codes, "," ) );
        for( ModTreeNode node : nodes() )
        {
            // As in setCodes, nodes not in the list are enabled again.
            node.setDisabled( set.contains( node.getAttribute( "id" ) ) );
        }
        repaint();
    }

    /**
     * Выделяет и раскрывает узлы, текст которых содержит text (contains) или начинается с него; пустой текст снимает выделение.
     */
    public void search( String text, boolean contains )
    {
        // Clearing first means a search replaces the previous selection rather than adding to it.
        clearSelection();
        if( Utils.isBlankString( text ) )
        {
            return;
        }
        String mask = text.toLowerCase();
        for( ModTreeNode node : nodes() )
        {
            String nodeText = node.getText().toLowerCase();
            // Only leaves are matched, ignoring case: with text ab, a leaf Cable matches only when
            // contains is true, while a leaf Abonent matches either way.
            if( node.isLeaf() && (contains ? nodeText.contains( mask ) : nodeText.startsWith( mask )) )
            {
                TreePath path = new TreePath( node.getPath() );
                addSelectionPath( path );
                // Each match is selected and its parents expanded, so several matches can be
                // selected at once.
                makeVisible( path );
            }
        }
        if( getSelectionPath() != null )
        {
            scrollPathToVisible( getSelectionPath() );
        }
    }

    private void check( ModTreeNode node, boolean checked )
    {
        node.setChecked( checked );
        // A disabled child is neither changed nor descended into, so its whole subtree keeps its
        // state.
        for( TreeNode child : Collections.list( node.children() ) )
        {
            if( child instanceof ModTreeNode && !((ModTreeNode)child).isDisabled() )
            {
                check( (ModTreeNode)child, checked );
            }
        }
    }

    private List<ModTreeNode> nodes()
    {
        List<ModTreeNode> result = new ArrayList<>();
        Object root = getModel().getRoot();
        // A root of another type, or none, yields an empty list.
        if( root instanceof ModTreeNode )
        {
            Enumeration<TreeNode> e = ((ModTreeNode)root).preorderEnumeration();
            while( e.hasMoreElements() )
            {
                TreeNode node = e.nextElement();
                if( node instanceof ModTreeNode )
                {
                    result.add( (ModTreeNode)node );
                }
            }
        }
        return result;
    }

    private static class CheckRenderer
        implements TreeCellRenderer
    {
        /**
         * One check box is reused for every cell; each call resets all its properties, so nothing
         * from the previous cell carries over.
         */
        private final JCheckBox box = new JCheckBox();

        @Override
        public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                                       boolean hasFocus )
        {
            ModTreeNode node = value instanceof ModTreeNode ? (ModTreeNode)value : null;
            box.setText( String.valueOf( value ) );
            box.setSelected( node != null && node.isChecked() );
            box.setEnabled( node == null || !node.isDisabled() );
            // Opaque only when selected, so only selected rows paint the selection background.
            box.setOpaque( selected );
            box.setBackground( selected ? javax.swing.UIManager.getColor( "Tree.selectionBackground" ) : tree.getBackground() );
            return box;
        }
    }
}
