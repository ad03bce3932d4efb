/*
 * Log view that appends text at the end of its document, each piece in a style registered earlier
 * under a name with addStyle.
 */
package ru.seltevo.common.client;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

/**
 * Журнал: текст, дописываемый в конец именованными стилями.
 */
public class BGLogViewer
    extends JTextPane
{
    public Style addStyle( String name, Color color )
    {
        return addStyle( name, color, false, false );
    }

    public Style addStyle( String name, Color color, boolean bold, boolean italic )
    {
        // The style has no parent, so it carries only the color and the bold and italic flags set
        // next.
        Style style = addStyle( name, (Style)null );
        StyleConstants.setForeground( style, color );
        StyleConstants.setBold( style, bold );
        StyleConstants.setItalic( style, italic );
        return style;
    }

    /**
     * Текст в конец стилем styleName (без такого стиля - обычным).
     */
    public void append( String text, String styleName )
    {
        try
        {
            // Offset getLength is always a valid place to insert, so the BadLocationException
            // below is rethrown unchecked instead of being declared.
            getDocument().insertString( getDocument().getLength(), text, getStyle( styleName ) );
        }
        catch( BadLocationException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
