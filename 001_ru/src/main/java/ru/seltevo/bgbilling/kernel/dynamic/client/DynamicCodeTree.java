/*
 * Tree of dynamic classes and resource files grouped by package segments and rebuilt as a whole
 * from a list of DynamicClass. Leaves hold DynamicClass objects and inner nodes hold segment
 * strings; the code tells them apart by the type of the user object. Double-click or Enter with a
 * class selected sends listeners the command "edit". Popup items instead find the nearest
 * AbstractBGUPanel ancestor and call its performAction with their command. The selection helpers
 * translate between tree paths and class names or package names.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Дерево динамических классов и файлов по пакетам. Двойной щелчок или Enter на классе - событие
 * слушателям; контекстное меню вызывает действия панели, в которой лежит дерево.
 */
public class DynamicCodeTree
    extends JTree
{
    /**
     * Its text is only a label; getPackage skips it, so it never becomes part of a package name.
     */
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode( "Классы" );
    private final List<ActionListener> listeners = new ArrayList<>();

    public DynamicCodeTree()
    {
        setModel( new DefaultTreeModel( root ) );
        setCellRenderer( new DefaultTreeCellRenderer()
        {
            @Override
            public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                                           boolean hasFocus )
            {
                super.getTreeCellRendererComponent( tree, value, selected, expanded, leaf, row, hasFocus );
                // A leaf shows only the simple name, since its parents already show the package.
                if( ((DefaultMutableTreeNode)value).getUserObject() instanceof DynamicClass dc )
                {
                    setText( DynamicClass.getResourceFileSimpleName( dc.getClassName() ) );
                }
                return this;
            }
        } );
        JPopupMenu popup = new JPopupMenu();
        popup.add( menuItem( "Открыть", "edit" ) );
        popup.add( menuItem( "Новый класс или файл...", "new" ) );
        popup.add( menuItem( "Удалить", "delete" ) );
        popup.addSeparator();
        popup.add( menuItem( "Обновить", "refresh" ) );
        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                // Fires only when at least one class is selected, so double-clicking a package
                // node just expands or collapses it.
                if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton( e ) && !getSelectedClass().isEmpty() )
                {
                    fireAction();
                }
            }

            @Override
            public void mousePressed( MouseEvent e )
            {
                // Right-click selects the row under the cursor unless it is already selected, so a
                // multiple selection survives for Delete; the menu also opens over empty space.
                if( e.isPopupTrigger() || SwingUtilities.isRightMouseButton( e ) )
                {
                    TreePath path = getPathForLocation( e.getX(), e.getY() );
                    if( path != null && !isPathSelected( path ) )
                    {
                        setSelectionPath( path );
                    }
                    popup.show( DynamicCodeTree.this, e.getX(), e.getY() );
                }
            }
        } );
        addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyPressed( KeyEvent e )
            {
                if( e.getKeyCode() == KeyEvent.VK_ENTER && !getSelectedClass().isEmpty() )
                {
                    fireAction();
                }
            }
        } );
    }

    private JMenuItem menuItem( String title, String command )
    {
        JMenuItem item = new JMenuItem( title );
        item.addActionListener( e -> {
            // The panel is looked up when the item is clicked, so the tree works inside any
            // AbstractBGUPanel; outside one the items do nothing.
            AbstractBGUPanel<?, ?> panel = (AbstractBGUPanel<?, ?>)SwingUtilities.getAncestorOfClass( AbstractBGUPanel.class, this );
            if( panel != null )
            {
                panel.performAction( command );
            }
        } );
        return item;
    }

    public void addActionListener( ActionListener listener )
    {
        listeners.add( listener );
    }

    private void fireAction()
    {
        // The command is always "edit", the same string as the popup's Open item.
        ActionEvent event = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "edit" );
        for( ActionListener listener : listeners )
        {
            listener.actionPerformed( event );
        }
    }

    /**
     * Строит дерево заново: пакеты - узлы, классы и файлы - листья; всё раскрыто.
     */
    public void recreateTree( List<DynamicClass> classes )
    {
        // Selection is saved by class name before the rebuild, and only its first entry is
        // restored afterwards.
        List<String> selected = getSelectedClass();
        root.removeAllChildren();
        for( DynamicClass dynamicClass : classes )
        {
            String name = dynamicClass.getClassName();
            String simpleName = DynamicClass.getResourceFileSimpleName( name );
            // The package is the name minus the simple name and its separator: "a.b.Foo" with
            // simple name "Foo" gives "a.b"; Math.max turns -1, when the name is only the simple
            // name, into 0 so the package is "".
            String pkg = name.substring( 0, Math.max( name.length() - simpleName.length() - 1, 0 ) );
            DefaultMutableTreeNode node = root;
            for( String part : pkg.isEmpty() ? new String[0] : pkg.split( "\\." ) )
            {
                node = child( node, part );
            }
            // allowsChildren false marks class nodes as leaves, so they never take children.
            node.add( new DefaultMutableTreeNode( dynamicClass, false ) );
        }
        ((DefaultTreeModel)getModel()).reload();
        // getRowCount is read again on each pass and expanding adds rows, so nested packages open
        // too and the whole tree ends up expanded.
        for( int i = 0; i < getRowCount(); i++ )
        {
            expandRow( i );
        }
        if( selected.size() > 0 )
        {
            setSelectedClass( selected.get( 0 ) );
        }
    }

    /**
     * Returns the existing segment node or adds one; class nodes are skipped, so a package and a
     * class with the same text stay separate.
     */
    private static DefaultMutableTreeNode child( DefaultMutableTreeNode parent, String name )
    {
        for( int i = 0; i < parent.getChildCount(); i++ )
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)parent.getChildAt( i );
            if( !(node.getUserObject() instanceof DynamicClass) && name.equals( node.getUserObject() ) )
            {
                return node;
            }
        }
        DefaultMutableTreeNode node = new DefaultMutableTreeNode( name );
        parent.add( node );
        return node;
    }

    public void setSelectedClass( String className )
    {
        // Depth-first walk; the first class with that exact name is selected and scrolled into
        // view, and an unknown name changes nothing.
        Enumeration<?> nodes = root.depthFirstEnumeration();
        while( nodes.hasMoreElements() )
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
            if( node.getUserObject() instanceof DynamicClass dc && dc.getClassName().equals( className ) )
            {
                TreePath path = new TreePath( node.getPath() );
                setSelectionPath( path );
                scrollPathToVisible( path );
                return;
            }
        }
    }

    /**
     * Имена выбранных классов и файлов.
     */
    public List<String> getSelectedClass()
    {
        List<String> result = new ArrayList<>();
        TreePath[] paths = getSelectionPaths();
        // No selection counts as an empty list, not null.
        for( TreePath path : paths != null ? paths : new TreePath[0] )
        {
            Object value = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
            if( value instanceof DynamicClass dc )
            {
                result.add( dc.getClassName() );
            }
        }
        return result;
    }

    /**
     * Пакет выбранного узла ("" - корень).
     */
    public String getPackage()
    {
        TreePath path = getSelectionPath();
        if( path == null )
        {
            return "";
        }
        Object[] nodes = path.getPath();
        // Index 0, the root, is skipped, and a selected class leaf drops its own node:
        // root/a/b/Foo gives "a.b", and selecting package node b gives "a.b" too.
        int count = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject() instanceof DynamicClass ? nodes.length - 1 : nodes.length;
        List<String> parts = new ArrayList<>();
        for( int i = 1; i < count; i++ )
        {
            parts.add( String.valueOf( ((DefaultMutableTreeNode)nodes[i]).getUserObject() ) );
        }
        return String.join( ".", parts );
    }
}
