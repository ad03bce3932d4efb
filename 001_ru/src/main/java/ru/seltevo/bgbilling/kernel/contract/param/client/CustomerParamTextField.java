/*
 * Single-line counterpart of the text area editor, with the title as its tooltip and save run on
 * Enter as well as on focus loss. save trims the text and returns early if it equals saved. It
 * tints the field pink and stops if regexp rejects the text. Otherwise it restores the
 * look-and-feel background, sends the value to the panel with updateField and records it as saved.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Поле клиента по ключу key: значение проверяется выражением regexp (null - без проверки) и сохраняется, когда поле теряет
 * фокус или нажат Enter; неверное значение подсвечивается и не сохраняется.
 */
public class CustomerParamTextField
    extends JTextField
{
    private final String title;
    private final String key;
    private final String regexp;
    private final CustomerParamPanel customerParamPanel;
    private String saved = "";

    public CustomerParamTextField( String title, int columns, String key, String regexp, CustomerParamPanel customerParamPanel )
    {
        super( columns );
        this.title = title;
        this.key = key;
        this.regexp = regexp;
        this.customerParamPanel = customerParamPanel;
        setToolTipText( title );
        // Enter and the focus loss that may follow both call save; the second call finds the text
        // equal to saved and writes nothing, so one edit is sent once.
        addActionListener( e -> save() );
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
        // Reloading from the panel also clears a pink tint left by a rejected entry.
        saved = customerParamPanel.getFieldValue( key );
        setText( saved );
        setBackground( UIManager.getColor( "TextField.background" ) );
    }

    private void save()
    {
        String text = getText().trim();
        if( text.equals( saved ) )
        {
            return;
        }
        if( regexp != null && !text.matches( regexp ) )
        {
            setBackground( Color.PINK );
            return;
        }
        setBackground( UIManager.getColor( "TextField.background" ) );
        customerParamPanel.updateField( key, text );
        saved = text;
    }
}
