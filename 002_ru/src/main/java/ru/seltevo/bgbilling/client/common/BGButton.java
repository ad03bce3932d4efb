/*
 * JButton that uses narrow margins, 2 at top and bottom and 4 at left and right, in every
 * constructor. One variant also sets an action command and a listener.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Кнопка с узкими полями.
 */
public class BGButton
    extends JButton
{
    public BGButton()
    {
        // The cast selects the String constructor; a plain null would be ambiguous with the Action
        // constructor.
        this( (String)null );
    }

    public BGButton( String text )
    {
        super( text );
        setMargin( new Insets( 2, 4, 2, 4 ) );
    }

    public BGButton( String text, String command, ActionListener listener )
    {
        this( text );
        setActionCommand( command );
        addActionListener( listener );
    }

    public BGButton( Action action )
    {
        super( action );
        setMargin( new Insets( 2, 4, 2, 4 ) );
    }
}
