/*
 * Text field whose document filter rejects any edit that would leave text not matching an optional
 * minus, digits, an optional dot and digits.
 */
package seltevo.billing.module.common;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Поле ввода дробного числа (цифры, точка, минус в начале).
 */
public class FloatTextField
    extends JTextField
{
    public FloatTextField()
    {
        this( 10 );
    }

    public FloatTextField( int columns )
    {
        super( columns );
        ((AbstractDocument)getDocument()).setDocumentFilter( new DocumentFilter()
        {
            @Override
            public void insertString( FilterBypass fb, int offset, String text, AttributeSet attr )
                throws BadLocationException
            {
                // Inserts go through replace with a zero-length range, so both paths use the same
                // check.
                replace( fb, offset, 0, text, attr );
            }

            @Override
            public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs )
                throws BadLocationException
            {
                String current = fb.getDocument().getText( 0, fb.getDocument().getLength() );
                // The check runs on the whole text after the edit: inserting a dot at the end of
                // 12 gives 12. and passes, while inserting one after the 1 of 1.2 gives 1..2 and
                // is dropped.
                String result = current.substring( 0, offset ) + (text != null ? text : "") + current.substring( offset + length );
                if( result.matches( "-?\\d*\\.?\\d*" ) )
                {
                    super.replace( fb, offset, length, text, attrs );
                }
            }
        } );
    }
}
