package seltevo.billing.module.common;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Поле ввода целого неотрицательного числа: другие символы не вводятся.
 */
public class IntTextField
    extends JTextField
{
    public IntTextField()
    {
        ((AbstractDocument)getDocument()).setDocumentFilter( new DocumentFilter()
        {
            @Override
            public void insertString( FilterBypass fb, int offset, String text, AttributeSet attr )
                throws BadLocationException
            {
                super.insertString( fb, offset, digits( text ), attr );
            }

            @Override
            public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs )
                throws BadLocationException
            {
                super.replace( fb, offset, length, digits( text ), attrs );
            }
        } );
    }

    private static String digits( String text )
    {
        return text != null ? text.replaceAll( "\\D", "" ) : null;
    }
}
