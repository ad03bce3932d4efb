/*
 * Starts the desktop client. Server url, login and password come from the arguments or from a
 * login dialog, and the loop repeats until TransferManager.login succeeds. Then, on the Swing
 * event thread, a kernel ClientContext is pushed and the BGClientBase window opens. The dialog
 * appears only when no password argument was given; with all three arguments, a failed login ends
 * the process with status 1.
 */
package ru.seltevo.bgbilling.client;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import seltevo.billing.module.admin.TransferManager;

/**
 * Запуск клиента: {@code BGClient [<url сервера> [<логин> [<пароль>]]]}. Недостающее
 * спрашивается в окне входа. После входа открывается главное окно; при ошибке входа - сообщение
 * об ошибке, а если данные были заданы аргументами, клиент завершается.
 */
public class BGClient
{
    public static void main( String[] args )
        throws Exception
    {
        // Defaults are a local server address and an empty login. A null password marks that the
        // dialog is needed.
        String url = args.length > 0 ? args[0] : "http://127.0.0.1:8080";
        String user = args.length > 1 ? args[1] : "";
        String pswd = args.length > 2 ? args[2] : null;
        // ask never changes inside the loop, so with a password argument the dialog is never
        // shown, even after a failure.
        boolean ask = pswd == null;

        while( true )
        {
            if( ask )
            {
                // The fields are prefilled with the previous attempt's url and login, so a retry
                // only needs the password typed again.
                JTextField urlField = new JTextField( url, 25 );
                JTextField userField = new JTextField( user );
                JPasswordField pswdField = new JPasswordField();
                JPanel panel = new JPanel( new GridLayout( 0, 2, 5, 5 ) );
                panel.add( new JLabel( "Сервер:" ) );
                panel.add( urlField );
                panel.add( new JLabel( "Логин:" ) );
                panel.add( userField );
                panel.add( new JLabel( "Пароль:" ) );
                panel.add( pswdField );
                // Cancel, or closing the dialog, exits with status 0 because the result is not
                // OK_OPTION.
                if( JOptionPane.showConfirmDialog( null, panel, "Вход", JOptionPane.OK_CANCEL_OPTION,
                                                   JOptionPane.PLAIN_MESSAGE ) != JOptionPane.OK_OPTION )
                {
                    System.exit( 0 );
                }
                url = urlField.getText().trim();
                user = userField.getText().trim();
                pswd = new String( pswdField.getPassword() );
            }
            try
            {
                TransferManager.login( url, user, pswd );
                break;
            }
            catch( Exception e )
            {
                // The exception's message is shown; when it has none, its toString is shown
                // instead.
                ClientUtils.showErrorMessageDialog( e.getMessage() != null ? e.getMessage() : e.toString() );
                if( !ask )
                {
                    System.exit( 1 );
                }
            }
        }

        final String title = "Биллинг - " + user + "@" + url;
        SwingUtilities.invokeLater( () -> {
            // The kernel context is pushed in the same event-thread task, just before the window
            // is built.
            ClientContext.push( new ClientContext( "kernel", 0, 0, null ) );
            new BGClientBase( title ).setVisible( true );
        } );
    }
}
