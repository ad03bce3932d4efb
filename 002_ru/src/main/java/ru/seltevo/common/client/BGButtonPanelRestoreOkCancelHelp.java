/*
 * Shows a right-aligned row of four buttons whose action commands are reset, ok, cancel and help;
 * one listener can serve all four and tell them apart by getActionCommand.
 */
package ru.seltevo.common.client;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Кнопки "Восстановить", "OK", "Отмена", "Помощь" с командами reset, ok, cancel, help.
 */
public class BGButtonPanelRestoreOkCancelHelp
    extends JPanel
{
    /**
     * Array order is the display order, and addActionListener walks the same array, so a button
     * added here is both shown and wired.
     */
    private final JButton[] buttons = { button( "Восстановить", "reset" ), button( "OK", "ok" ),
        button( "Отмена", "cancel" ), button( "Помощь", "help" ) };

    public BGButtonPanelRestoreOkCancelHelp()
    {
        super( new FlowLayout( FlowLayout.RIGHT ) );
        for( JButton button : buttons )
        {
            add( button );
        }
    }

    private static JButton button( String text, String command )
    {
        JButton result = new JButton( text );
        result.setActionCommand( command );
        return result;
    }

    public void addActionListener( ActionListener listener )
    {
        for( JButton button : buttons )
        {
            button.addActionListener( listener );
        }
    }
}
