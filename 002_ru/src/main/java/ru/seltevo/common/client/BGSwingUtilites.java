package ru.seltevo.common.client;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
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
     * Панель с рамкой-заголовком title вокруг component.
     */
    public static JPanel wrapBorder( JComponent component, String title )
    {
        JPanel panel = new JPanel( new BorderLayout() );
        panel.setBorder( BorderFactory.createTitledBorder( title ) );
        panel.add( component, BorderLayout.CENTER );
        return panel;
    }
}
