/*
 * Table over a BGTreeTableModel that draws the model's node column with the node's icon and a left
 * indent of 16 pixels per depth level. The constructor links the model back to this table, and a
 * right click opens a popup built from the MenuAction entries of the nearest enclosing
 * AbstractBGUPanel.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.treetable.BGTreeTableModel;

/**
 * Дерево-таблица: узел в колонке узла показывается со значком и отступом по глубине.
 */
public class BGUTreeTable
    extends JTable
{
    public <T> BGUTreeTable( BGTreeTableModel<T> model )
    {
        super( model );
        model.setTable( this );
        setDefaultRenderer( Object.class, new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
            {
                JLabel label = (JLabel)super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
                // The same label is reused for every cell, so the icon is cleared first; otherwise
                // a node icon would appear in other columns.
                label.setIcon( null );
                if( model.isNodeColumn( column ) )
                {
                    label.setIcon( model.getIcon( model.getRow( row ) ) );
                    // Depth 2 gives a 32-pixel left border; the superclass call sets a fresh
                    // border on each cell, so the indent does not carry over to other columns.
                    label.setBorder( BorderFactory.createEmptyBorder( 0, 16 * model.getDepth( row ), 0, 0 ) );
                }
                return label;
            }
        } );
        // Правая кнопка - меню действий контекстного меню (MenuAction) панели, где стоит таблица.
        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                // The panel is looked up on each click, so the menu follows whatever panel holds
                // the table at that moment.
                AbstractBGUPanel<?, ?> panel = (AbstractBGUPanel<?, ?>)SwingUtilities.getAncestorOfClass( AbstractBGUPanel.class, BGUTreeTable.this );
                if( SwingUtilities.isRightMouseButton( e ) && panel != null )
                {
                    JPopupMenu menu = new JPopupMenu();
                    // keys() lists only this map's own keys, not a parent map's, and the menu is
                    // rebuilt from them on every right click.
                    for( Object key : panel.getActionMap().keys() )
                    {
                        if( panel.getActionMap().get( key ) instanceof AbstractBGUPanel.MenuAction )
                        {
                            menu.add( panel.getActionMap().get( key ) );
                        }
                    }
                    menu.show( BGUTreeTable.this, e.getX(), e.getY() );
                }
            }
        } );
    }
}
