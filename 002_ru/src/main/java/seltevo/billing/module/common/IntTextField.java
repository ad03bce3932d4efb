package seltevo.billing.module.common;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Поле ввода, принимающее только цифры.
 */
public class IntTextField
    extends JTextField
{
    public IntTextField()
    {
        super( 10 );
        ((AbstractDocument)getDocument()).setDocumentFilter( new DocumentFilter()
        {
            @Override
            public void insertString( FilterBypass fb, int offset, String text, AttributeSet attr )
                throws BadLocationException
            {
                replace( fb, offset, 0, text, attr );
            }

            @Override
            public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs )
                throws BadLocationException
            {
                if( text == null || text.chars().allMatch( Character::isDigit ) )
                {
                    super.replace( fb, offset, length, text, attrs );
                }
            }
        } );
    }

    private long maxValue = Long.MAX_VALUE;

    /**
     * Число поля (не больше наибольшего); пустое поле - 0.
     */
    public long getValue()
    {
        try
        {
            return getText().isEmpty() ? 0 : Math.min( Long.parseLong( getText() ), maxValue );
        }
        catch( NumberFormatException e )
        {
            return maxValue;
        }
    }

    public void setValue( long value )
    {
        setText( String.valueOf( value ) );
    }

    public void setMaxValue( long maxValue )
    {
        this.maxValue = maxValue;
    }
}
