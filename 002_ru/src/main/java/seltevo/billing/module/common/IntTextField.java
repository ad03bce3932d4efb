/*
 * Integer input field: a document filter limits what can be typed, and getValue parses the text
 * and clamps it into the range set by setMinValue and setMaxValue.
 */
package seltevo.billing.module.common;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Поле ввода, принимающее только цифры (и минус в начале, если допустимы отрицательные значения).
 */
public class IntTextField
    extends JTextField
{
    /**
     * The default of 0 rejects a minus, so negative input needs a negative minimum set first.
     */
    private int minValue = 0;
    private int maxValue = Integer.MAX_VALUE;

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
                // Only the inserted text is checked: null or all digits pass, an empty string
                // included, and a leading minus passes only at offset 0 when the minimum is
                // negative.
                if( text == null || text.chars().allMatch( Character::isDigit ) || (minValue < 0 && offset == 0 && text.matches( "-\\d*" )) )
                {
                    super.replace( fb, offset, length, text, attrs );
                }
            }
        } );
    }

    public IntTextField( int value )
    {
        this();
        setValue( value );
    }

    public void setValue( int value )
    {
        setText( String.valueOf( value ) );
    }

    public void setMinValue( int minValue )
    {
        this.minValue = minValue;
    }

    public void setMaxValue( int maxValue )
    {
        this.maxValue = maxValue;
    }

    /**
     * Значение поля в границах min - max; пустое или неверное - минимум.
     */
    public int getValue()
    {
        try
        {
            // Clamped on read: with range 0 to 10, text 25 gives 10; text that does not parse,
            // such as empty, a lone minus or a number beyond int range, gives the minimum.
            return Math.max( minValue, Math.min( maxValue, Integer.parseInt( getText().trim() ) ) );
        }
        catch( NumberFormatException e )
        {
            return minValue;
        }
    }
}
