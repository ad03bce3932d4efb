/*
 * Checks, against the shared test server, that the client can log in and that the address screen
 * gets its data through ClientContext. Setup removes "/bgbilling" from the server's address and
 * inserts a country with a fixed title, and teardown deletes that country by the returned id. The
 * login test tries a wrong password and then the right one. The country test logs in, searches the
 * address port, and, when a display exists, builds the address editor inside a tab in a throwaway
 * frame. It then scans that screen's first table that has rows for the inserted country.
 */
package ru.seltevo.bgbilling.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.directory.address.DirectoryAddressEditorTab;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.TestServer;

/**
 * The client's login and the address screen's data, through ClientContext, against the test server.
 */
public class ClientTransportTest
{
    /**
     * Set in start by removing "/bgbilling" from the test server's address; both tests log in with
     * it.
     */
    private static String url;
    /**
     * Id of the country inserted in start; the search test compares against it and stop deletes by
     * it, so the row does not outlive the class.
     */
    private static int countryId;

    @BeforeAll
    static void start()
        throws Exception
    {
        url = TestServer.url().replace( "/bgbilling", "" );
        // TestServer.insert returns the new row's id; the title is matched both by the
        // "Клиентская" search and by the table scan below.
        countryId = TestServer.insert( "INSERT INTO address_country SET title='Клиентская страна'" );
    }

    @AfterAll
    static void stop()
        throws Exception
    {
        // Teardown reuses insert to run a DELETE against the id saved in start.
        TestServer.insert( "DELETE FROM address_country WHERE id=" + countryId );
    }

    @Test
    void login()
        throws Exception
    {
        // A wrong password must fail with BGMessageException carrying this exact server message,
        // not with some other failure.
        BGMessageException e = assertThrows( BGMessageException.class, () -> TransferManager.login( url, "admin", "wrong" ) );
        assertEquals( "Неверное имя пользователя или пароль", e.getMessage() );

        TransferManager.login( url, "admin", "admin" );
        // After a successful login TransferManager keeps a session cookie; the check only requires
        // the JSESSIONID prefix.
        assertTrue( TransferManager.getSessionCookie().startsWith( "JSESSIONID=" ) );
    }

    @Test
    void countriesOfTheAddressScreen()
        throws Exception
    {
        // Each test logs in itself, so this one does not depend on login() having run first.
        TransferManager.login( url, "admin", "admin" );
        // Module "admin", zero ids and no bundle name; getPort builds the service proxy from this
        // context.
        ClientContext context = new ClientContext( "admin", 0, 0, null );
        // Searches "Клиентская" in "subs" mode with no page; exactly one match is expected, so any
        // other country whose title matches would fail the test.
        SearchResult<Country> result = context.getPort( AddressService.class ).searchCountryList( "Клиентская", "subs", null );
        assertEquals( 1, result.getList().size() );
        assertEquals( countryId, result.getList().get( 0 ).getId() );

        // Swing frames cannot be created without a display, so on a headless run only the port
        // check above counts.
        if( GraphicsEnvironment.isHeadless() )
        {
            return;
        }
        // The screen builds when shown and loads the countries through its tab's context.
        JTable[] table = new JTable[1];
        // invokeAndWait builds the screen on the event thread and blocks until it finishes, so
        // table[0] is set before the assertions; the one-element array lets the lambda hand its
        // result out.
        SwingUtilities.invokeAndWait( () -> {
            // The anonymous subclass's jbInit puts the address editor in the centre of the tab.
            BGUTabPanel tab = new BGUTabPanel( context, "address", "Адреса" )
            {
                @Override
                protected void jbInit()
                {
                    setLayout( new BorderLayout() );
                    add( new DirectoryAddressEditorTab(), BorderLayout.CENTER );
                }
            };
            JFrame frame = new JFrame();
            frame.getContentPane().add( tab );
            frame.pack();
            // findTable runs after pack and before dispose, on whatever the screen built during
            // pack.
            table[0] = findTable( tab );
            frame.dispose();
        } );
        assertNotNull( table[0] );
        boolean found = false;
        for( int row = 0; row < table[0].getRowCount(); row++ )
        {
            // Column 1 is read as the title; |= keeps found true once any row matches, so row
            // order does not matter.
            found |= "Клиентская страна".equals( table[0].getValueAt( row, 1 ) );
        }
        assertTrue( found );
    }

    /**
     * The first table that has rows.
     */
    private static JTable findTable( Container container )
    {
        // Depth-first over the children in order: a child is checked before its own subtree is
        // searched.
        for( Component component : container.getComponents() )
        {
            if( component instanceof JTable && ((JTable)component).getRowCount() > 0 )
            {
                return (JTable)component;
            }
            // JTable is itself a Container, so a table with no rows falls through to here and is
            // searched rather than returned.
            if( component instanceof Container )
            {
                JTable result = findTable( (Container)component );
                if( result != null )
                {
                    return result;
                }
            }
        }
        // Null when no table in the tree has rows; the caller's assertNotNull turns that into a
        // failure.
        return null;
    }
}
