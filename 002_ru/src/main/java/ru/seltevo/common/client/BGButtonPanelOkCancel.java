package ru.seltevo.common.client;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Кнопки "OK" и "Отмена" с командами ok и cancel.
 */
public class BGButtonPanelOkCancel
    extends JPanel
{
    private final JButton ok = button( "OK", "ok" );
    private final JButton cancel = button( "Отмена", "cancel" );

    public BGButtonPanelOkCancel()
    {
        super( new FlowLayout( FlowLayout.RIGHT ) );
        add( ok );
        add( cancel );
    }

    private static JButton button( String text, String command )
    {
        JButton result = new JButton( text );
        result.setActionCommand( command );
        return result;
    }

    public JButton getButtonOk()
    {
        return ok;
    }

    /**
     * Кнопка по команде (ok, cancel) или null.
     */
    public JButton getButton( String command )
    {
        return ok.getActionCommand().equals( command ) ? ok : cancel.getActionCommand().equals( command ) ? cancel : null;
    }

    /**
     * Слушатель обеих кнопок (команды ok и cancel).
     */
    public void addActionListener( java.awt.event.ActionListener listener )
    {
        ok.addActionListener( listener );
        cancel.addActionListener( listener );
    }
}
