/*
 * Shows the main window's menu bar as a read-only tree of item texts. The refresh action rebuilds
 * the tree from scratch by walking every top-level menu recursively, then expands all rows. When
 * there is no frame or menu bar, the tree keeps only its root node.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGUPanel;

/**
 * Меню главного окна: пункты меню и экраны, которые они открывают.
 */
public class MenuManagerPanel
    extends BGUPanel
{
    private final JTree tree = new JTree( new DefaultMutableTreeNode( "Меню" ) );

    @Override
    protected void jbInit()
    {
        setLayout( new BorderLayout() );
        add( new JScrollPane( tree ), BorderLayout.CENTER );
    }

    @Override
    protected void initActions()
    {
        new DefaultAction( "refresh", "Обновить" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
            {
                DefaultMutableTreeNode root = new DefaultMutableTreeNode( "Меню" );
                // A missing frame gives a null menu bar, and the loop condition then skips
                // straight to an empty root.
                JMenuBar menuBar = BGClientBase.getFrame() != null ? BGClientBase.getFrame().getJMenuBar() : null;
                for( int i = 0; menuBar != null && i < menuBar.getMenuCount(); i++ )
                {
                    root.add( node( menuBar.getMenu( i ) ) );
                }
                // A new model replaces the old tree entirely instead of merging into it.
                tree.setModel( new DefaultTreeModel( root ) );
                // getRowCount is read on every pass, and each expanded row adds its children as
                // new rows, so nested menus at every depth are expanded too.
                for( int i = 0; i < tree.getRowCount(); i++ )
                {
                    tree.expandRow( i );
                }
            }
        };
    }

    /**
     * Builds one tree node per menu item text, recursing into submenus.
     */
    private static DefaultMutableTreeNode node( JMenuItem item )
    {
        DefaultMutableTreeNode result = new DefaultMutableTreeNode( item.getText() );
        if( item instanceof JMenu )
        {
            for( Component child : ((JMenu)item).getMenuComponents() )
            {
                // Menus can hold separators and other components that are not menu items; these
                // are left out of the tree.
                if( child instanceof JMenuItem )
                {
                    result.add( node( (JMenuItem)child ) );
                }
            }
        }
        return result;
    }
}
