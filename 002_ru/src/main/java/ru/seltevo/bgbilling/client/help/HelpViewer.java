/*
 * Non-modal dialog that shows the HTML help page for a section code, loaded from the classpath. If
 * the page is missing, or fails to load, the dialog shows a text message instead of throwing.
 */
package ru.seltevo.bgbilling.client.help;

import java.awt.Frame;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Окно справки по коду раздела: страница /help/<id>.html из ресурсов клиента.
 */
public class HelpViewer
    extends JDialog
{
    public HelpViewer( Frame owner, String id )
    {
        // The false flag makes the dialog non-modal, so the owner window stays usable while help
        // is open.
        super( owner, "Справка", false );
        JEditorPane pane = new JEditorPane();
        pane.setEditable( false );
        // The leading slash resolves the path from the classpath root rather than from this
        // class's package.
        URL url = HelpViewer.class.getResource( "/help/" + id + ".html" );
        try
        {
            if( url != null )
            {
                pane.setPage( url );
            }
            else
            {
                pane.setText( "Справка не найдена: " + id );
            }
        }
        catch( IOException e )
        {
            pane.setText( "Ошибка чтения справки: " + e.getMessage() );
        }
        getContentPane().add( new JScrollPane( pane ) );
        setSize( 700, 500 );
        setLocationRelativeTo( owner );
    }
}
