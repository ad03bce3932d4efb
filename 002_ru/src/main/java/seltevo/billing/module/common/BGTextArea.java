/*
 * Text area that always wraps long lines at word boundaries; every constructor ends in the one
 * that turns wrapping on.
 */
package seltevo.billing.module.common;

import javax.swing.JTextArea;

/**
 * Многострочное поле с переносом по словам.
 */
public class BGTextArea
    extends JTextArea
{
    public BGTextArea( int rows, int columns )
    {
        this( null, rows, columns );
    }

    public BGTextArea( String text, int rows, int columns )
    {
        super( text, rows, columns );
        setLineWrap( true );
        setWrapStyleWord( true );
    }

    public BGTextArea()
    {
        // Zero rows and columns give no fixed size hint.
        this( null, 0, 0 );
    }
}
