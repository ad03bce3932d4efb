package ru.seltevo.common.client;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.JScrollPane;

/**
 * Обёртки компонентов.
 */
public class BGSwingUtilites
{
    public static JScrollPane wrapScrollPane( JComponent component, int width, int height )
    {
        JScrollPane result = new JScrollPane( component );
        result.setPreferredSize( new Dimension( width, height ) );
        return result;
    }

    /**
     * Sets a 5 px empty border and returns the component.
     */
    public static <T extends JComponent> T wrapEmptyBorder( T component )
    {
        component.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        return component;
    }

    /**
     * Двойной щелчок по компоненту - действие editItem панели, Insert - newItem, Delete - deleteItem,
     * правая кнопка - меню действий контекстного меню панели (MenuAction).
     */
    public static void handleEdit( JComponent component, AbstractBGUPanel<?, ?> panel )
    {
        component.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                if( e.getClickCount() == 2 )
                {
                    panel.performAction( "editItem" );
                }
                else if( SwingUtilities.isRightMouseButton( e ) )
                {
                    JPopupMenu menu = new JPopupMenu();
                    for( Object key : panel.getActionMap().keys() )
                    {
                        if( panel.getActionMap().get( key ) instanceof AbstractBGUPanel.MenuAction )
                        {
                            menu.add( panel.getActionMap().get( key ) );
                        }
                    }
                    menu.show( component, e.getX(), e.getY() );
                }
            }
        } );
        component.addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyPressed( KeyEvent e )
            {
                if( e.getKeyCode() == KeyEvent.VK_INSERT )
                {
                    panel.performAction( "newItem" );
                }
                else if( e.getKeyCode() == KeyEvent.VK_DELETE )
                {
                    panel.performAction( "deleteItem" );
                }
            }
        } );
    }

    /**
     * Подтверждение удаления: "Вы уверены, что хотите удалить &lt;what&gt; "&lt;item&gt;"?".
     */
    public static boolean confirmDelete( String what, Object item )
    {
        return JOptionPane.showConfirmDialog( null, "Вы уверены, что хотите удалить " + what + " \"" + item + "\"?", "Удаление",
                                              JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION;
    }
}
