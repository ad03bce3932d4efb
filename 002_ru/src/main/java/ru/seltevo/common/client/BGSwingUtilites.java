package ru.seltevo.common.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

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
     * Панель с рамкой-заголовком title вокруг component.
     */
    public static JPanel wrapBorder( JComponent component, String title )
    {
        JPanel panel = new JPanel( new BorderLayout() );
        panel.setBorder( BorderFactory.createTitledBorder( title ) );
        panel.add( component, BorderLayout.CENTER );
        return panel;
    }

    /**
     * Двойной щелчок по строке таблицы вызывает действие "edit" панели.
     */
    public static void handleEdit( JTable table, AbstractBGUPanel<?, ?> panel )
    {
        table.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton( e ) && table.getSelectedRow() >= 0 )
                {
                    panel.performAction( "edit" );
                }
            }
        } );
    }

    /**
     * Подтверждение удаления: "Удалить &lt;what&gt;?".
     */
    public static boolean confirmDelete( String what )
    {
        return JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить " + what + "?", "Удаление",
            JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION;
    }
}
