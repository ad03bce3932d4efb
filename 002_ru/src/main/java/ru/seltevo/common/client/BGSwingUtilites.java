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
import javax.swing.JToolBar;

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

    /**
     * Подтверждение удаления: "Удалить &lt;what&gt; "&lt;item&gt;"?".
     */
    public static boolean confirmDelete( String what, Object item )
    {
        return confirmDelete( what + " \"" + item + "\"" );
    }


    /**
     * Наименьший и обычный размер компонента.
     */
    public static <T extends JComponent> T setDimension( T component, int width, int height )
    {
        Dimension size = new Dimension( width, height );
        component.setMinimumSize( size );
        component.setPreferredSize( size );
        return component;
    }


    /**
     * Рамка с заголовком вокруг компонента; возвращает компонент.
     */
    public static <T extends JComponent> T wrapBorder( T component, String title )
    {
        component.setBorder( BorderFactory.createTitledBorder( title ) );
        return component;
    }

    /**
     * Двойной щелчок по строке таблицы вызывает действие command панели.
     */
    public static void handleEdit( JTable table, AbstractBGUPanel<?, ?> panel, String command )
    {
        table.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton( e ) && table.getSelectedRow() >= 0 )
                {
                    panel.performAction( command );
                }
            }
        } );
    }

    /**
     * Кнопки действий панели на панели инструментов; "separator" - разделитель; без команд - все действия панели.
     */
    public static void buildToolBar( JToolBar toolBar, AbstractBGUPanel<?, ?> panel, String... commands )
    {
        Object[] keys = panel.getActionMap().keys();
        for( Object command : commands.length > 0 || keys == null ? commands : keys )
        {
            javax.swing.Action action = panel.getActionMap().get( command );
            if( "separator".equals( command ) )
            {
                toolBar.addSeparator();
            }
            else if( action != null )
            {
                toolBar.add( action ).setToolTipText( (String)action.getValue( javax.swing.Action.NAME ) );
            }
        }
    }

    /**
     * Компонент в панели, занимающей всё место.
     */
    public static JPanel wrapPanel( JComponent component )
    {
        JPanel panel = new JPanel( new java.awt.BorderLayout() );
        panel.add( component, java.awt.BorderLayout.CENTER );
        return panel;
    }
}
