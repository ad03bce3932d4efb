/*
 * Tests services of a module in two ways. One posts SOAP bodies to the ServiceService endpoint
 * through the TestServer helpers and checks that a service can be saved, found in the module's
 * list and deleted by the id the save returned. The other drives the Swing modules and services
 * editor. It creates two modules and one old service, selects the second module, adds a service
 * through the editor's dialog and checks which rows end up selected. The helper until polls a
 * condition on the event dispatch thread, find walks a component tree, and call posts a body and
 * requires HTTP 200.
 */
package ru.seltevo.bgbilling.kernel.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.TestServer.client;
import static seltevo.billing.server.TestServer.insert;
import static seltevo.billing.server.TestServer.login;
import static seltevo.billing.server.TestServer.soap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.client.table.BGTableModel;
import seltevo.billing.module.admin.ModuleAndServiceEditor;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.TestServer;

/**
 * Services of a module over ServiceService as the modules and services editor calls it.
 */
public class ModuleServicesTest
{
    /**
     * SERVICE names the endpoint's class; NS is the namespace passed with every body, whose
     * operation elements use the ns: prefix.
     */
    static final String SERVICE = "ru.seltevo.bgbilling.kernel.module.common.service.ServiceService";
    static final String NS = "http://service.common.module.kernel.bgbilling.seltevo.ru/";

    @Test
    void serviceSavedListedDeleted()
        throws Exception
    {
        HttpClient admin = client();
        // call needs this logged-in client.
        login( admin );
        // The service is saved under module 987; the reply's return element holds the new id.
        String saved = call( admin, "<ns:serviceUpdate><service><title>ms test</title><moduleId>987</moduleId><unit>20000</unit><using>true</using>"
                                    + "<activePeriod><dateFrom>2024-01-01T00:00:00Z</dateFrom></activePeriod></service></ns:serviceUpdate>" );
        // Takes the first run of digits inside a return element; for example, <return>42</return>
        // gives group 1 as "42".
        Matcher id = Pattern.compile( "<return>(\\d+)</return>" ).matcher( saved );
        // The whole reply is the failure message, so a SOAP fault is visible in the test output.
        assertTrue( id.find(), saved );

        String list = call( admin, "<ns:serviceList><moduleId>987</moduleId></ns:serviceList>" );
        // The list is checked by substrings only, and dateFrom only by its date prefix, not its
        // time part.
        assertTrue( list.contains( "<id>" + id.group( 1 ) + "</id>" ) && list.contains( "<title>ms test</title>" ) && list.contains( "<unit>20000</unit>" )
                    && list.contains( "<dateFrom>2024-01-01" ), list );

        call( admin, "<ns:serviceDelete><id>" + id.group( 1 ) + "</id></ns:serviceDelete>" );
        // After the delete, the title must no longer appear in module 987's list.
        assertTrue( !call( admin, "<ns:serviceList><moduleId>987</moduleId></ns:serviceList>" ).contains( "<title>ms test</title>" ) );
    }

    /**
     * Modules and services editor: a service added to the second module through its dialog is
     * the selected row, and that module stays chosen.
     */
    @Test
    void addedServiceSelectedUnderItsModule()
        throws Exception
    {
        // Logs in against the server's base address, with the /bgbilling path removed from the
        // test URL.
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        ClientContext context = new ClientContext( "admin", 0, 0, null );
        ModuleService modules = context.getPort( ModuleService.class, 0 );
        // moduleAdd refers to a module by the name "mstest", so that row is installed first.
        insert( "INSERT INTO installed_modules SET name='mstest', title='ms test'" );
        // Starts at 0 so that the finally block can run even if moduleAdd throws before the id is
        // known.
        int second = 0;
        try
        {
            modules.moduleAdd( "mstest", "ms first" );
            // The first module exists only so that the editor has more than one module to choose
            // from; the test checks that the second stays chosen.
            second = modules.moduleAdd( "mstest", "ms second" );
            // One existing service, so the service table has exactly one row before the add.
            insert( "INSERT INTO service SET mid=" + second + ", title='ms old'" );
            BGUPanel editor = ModuleAndServiceEditor.newPanel();
            // The editor is placed in a panel built on the context; jbInit is empty, so that panel
            // adds no components of its own.
            new BGUPanel( context )
            {
                protected void jbInit()
                {
                }
            }.add( editor );
            // find returns tables in component order: the modules table is taken as the first and
            // the services table as the second.
            List<BGUTable> tables = find( editor, BGUTable.class );
            BGTableModel<?> moduleRows = (BGTableModel<?>)tables.get( 0 ).getModel(), serviceRows = (BGTableModel<?>)tables.get( 1 ).getModel();
            // A final copy of second, so the lambda below can capture it.
            int id = second;
            // Refreshing and selecting happen on the event dispatch thread, because they touch
            // Swing models.
            SwingUtilities.invokeAndWait( () -> {
                editor.performAction( "refresh" );
                moduleRows.setSelectedRow( id );
            } );
            // Waits until the services of the selected module are loaded, which is just the old
            // service.
            until( () -> serviceRows.getRowCount() == 1 );

            // invokeLater leaves the test thread free to work the dialog; if the dialog blocks
            // while it is shown, invokeAndWait would not return.
            SwingUtilities.invokeLater( () -> editor.performAction( "service.new" ) );
            // Any window that is showing is taken to be the new dialog.
            until( () -> List.of( Window.getWindows() ).stream().anyMatch( Window::isShowing ) );
            SwingUtilities.invokeAndWait( () -> {
                // Picks the first showing window, which relies on the dialog being the only one.
                Window dialog = List.of( Window.getWindows() ).stream().filter( Window::isShowing ).findFirst().get();
                // The dialog's first text field is filled in as the service title.
                find( dialog, JTextField.class ).get( 0 ).setText( "ms added" );
                find( dialog, JButton.class ).stream().filter( button -> "OK".equals( button.getText() ) ).findFirst().get().doClick();
            } );
            // The selection is expected to move to the newly added row.
            until( () -> serviceRows.getSelectedRow() != null && "ms added".equals( ((Service)serviceRows.getSelectedRow()).getTitle() ) );
            // Adding the service must not change the chosen module.
            assertEquals( second, ((BGModule)moduleRows.getSelectedRow()).getId() );
            // Two rows: the old service plus the added one.
            assertEquals( 2, serviceRows.getRowCount() );
        }
        finally
        {
            // Clean-up runs even when an assertion fails.
            insert( "DELETE FROM installed_modules WHERE name='mstest'" );
            insert( "DELETE FROM service WHERE mid=" + second );
            // Deletes every module named mstest through the port, including the first one, whose
            // id was never kept.
            for( BGModule module : modules.moduleList() )
            {
                if( "mstest".equals( module.getName() ) )
                {
                    modules.moduleDelete( module.getId() );
                }
            }
        }
    }

    /**
     * Checks done every 100 ms for up to 10 seconds and fails if it never holds. The check runs on
     * the event dispatch thread through invokeAndWait because it reads Swing state, and the
     * one-element array carries the result out of the lambda.
     */
    static void until( BooleanSupplier done )
        throws Exception
    {
        boolean[] result = new boolean[1];
        // The sleep is the loop's step, so it runs only after a check that is still false and
        // while time remains.
        for( long end = System.currentTimeMillis() + 10000; !result[0] && System.currentTimeMillis() < end; Thread.sleep( 100 ) )
        {
            SwingUtilities.invokeAndWait( () -> result[0] = done.getAsBoolean() );
        }
        assertTrue( result[0] );
    }

    /**
     * Collects the components of the given type, depth first and in getComponents order; a match
     * is not searched inside, and an empty container gives an empty list.
     */
    public static <T> List<T> find( Container container, Class<T> type )
    {
        List<T> result = new ArrayList<>();
        for( Component component : container.getComponents() )
        {
            if( type.isInstance( component ) )
            {
                result.add( type.cast( component ) );
            }
            else if( component instanceof Container )
            {
                // A container that is not itself a match is searched recursively.
                result.addAll( find( (Container)component, type ) );
            }
        }
        return result;
    }

    static String call( HttpClient client, String body )
        throws Exception
    {
        HttpResponse<String> reply = soap( client, SERVICE, NS, body );
        // Any status other than 200 fails the test, with the body as the message; otherwise the
        // body is returned for further checks.
        assertEquals( 200, reply.statusCode(), reply.body() );
        return reply.body();
    }
}
