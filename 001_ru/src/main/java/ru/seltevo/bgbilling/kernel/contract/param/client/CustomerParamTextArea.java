/*
 * Edits one customer field, found by key, as a wrapped multi-line area that reads from and writes
 * to a CustomerParamPanel. setData loads the panel value and keeps it in saved. Each focus loss
 * runs save, which trims the text and passes it to updateField only when it changed and fits
 * regexp. Otherwise it tints the area pink and leaves saved as it was, so the next focus loss
 * tries again.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Многострочное поле клиента по ключу key; сохраняется, когда теряет фокус (неверное по regexp значение подсвечивается и не сохраняется).
 */
public class CustomerParamTextArea
    extends JTextArea
{
    private final String title;
    private final String key;
    private final String regexp;
    private final CustomerParamPanel customerParamPanel;
    /**
     * Last value known to be in the panel; save compares the trimmed text with it to skip writes
     * that would change nothing.
     */
    private String saved = "";

    public CustomerParamTextArea( String title, int rows, int columns, String key, String regexp, CustomerParamPanel customerParamPanel )
    {
        super( rows, columns );
        this.title = title;
        this.key = key;
        this.regexp = regexp;
        this.customerParamPanel = customerParamPanel;
        setLineWrap( true );
        setWrapStyleWord( true );
        addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusLost( FocusEvent e )
            {
                save();
            }
        } );
    }

    public String getTitle()
    {
        return title;
    }

    public void setData()
    {
        saved = customerParamPanel.getFieldValue( key );
        setText( saved );
        setBackground( UIManager.getColor( "TextArea.background" ) );
    }

    private void save()
    {
        String text = getText().trim();
        // saved holds the untrimmed panel value, so a stored value with surrounding spaces is
        // written back trimmed on the first focus loss.
        if( text.equals( saved ) )
        {
            return;
        }
        // matches needs the whole text to fit: with regexp \d+ the text 12a is rejected, and so is
        // an empty area.
        if( regexp != null && !text.matches( regexp ) )
        {
            setBackground( Color.PINK );
            return;
        }
        setBackground( UIManager.getColor( "TextArea.background" ) );
        customerParamPanel.updateField( key, text );
        saved = text;
    }
}
