/*
 * Text field that edits all contacts of one type as a single string joined by "; ". setData fills
 * it from the owner's contact array and remembers that text. Enter or focus loss calls save. save
 * does nothing when the trimmed text equals the remembered one. Otherwise it splits the text on
 * ';' into {"value": ...} objects, sends them through updateContacts and remembers the new text.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContactType;
import ru.seltevo.common.Utils;

/**
 * Контакты клиента одного вида через ";" в одном поле; сохраняются, когда поле теряет фокус или нажат Enter.
 */
public class CustomerContactField
    extends JTextField
{
    private final CustomerContactType type;
    private final CustomerParamPanel customerParamPanel;
    /**
     * Last text loaded or saved; comparing against it stops an unchanged field from being saved on
     * every focus loss.
     */
    private String saved = "";

    public CustomerContactField( CustomerContactType type, CustomerParamPanel customerParamPanel )
    {
        super( 25 );
        this.type = type;
        this.customerParamPanel = customerParamPanel;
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

    public void setData()
    {
        StringBuilder text = new StringBuilder();
        customerParamPanel.getContacts( type ).forEach( item -> {
            // Entries are read with optString, so an entry without "value" adds an empty string.
            text.append( text.length() > 0 ? "; " : "" ).append( ((JSONObject)item).optString( "value" ) );
        } );
        saved = text.toString();
        setText( saved );
    }

    private void save()
    {
        String text = getText().trim();
        if( text.equals( saved ) )
        {
            return;
        }
        JSONArray contacts = new JSONArray();
        // "a; b" yields two contacts; how spaces and empty parts are treated is left to
        // Utils.toList.
        for( String value : Utils.toList( text, ";" ) )
        {
            contacts.put( new JSONObject().put( "value", value ) );
        }
        customerParamPanel.updateContacts( type, contacts );
        // saved is updated even if the update failed, because updateContacts handles its own
        // exceptions and does not throw.
        saved = text;
    }
}
