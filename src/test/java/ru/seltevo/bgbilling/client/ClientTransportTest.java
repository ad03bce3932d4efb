package ru.seltevo.bgbilling.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.directory.address.DirectoryAddressEditorTab;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import seltevo.billing.module.admin.TransferManager;

/**
 * The client's login and web-service calls against a small server speaking the protocol: login
 * form, session cookie, SOAP at /bgbilling/ws/<mid>/<interface>.
 */
public class ClientTransportTest
{
    private static final String COUNTRIES = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
        + "<ns2:searchCountryListResponse xmlns:ns2=\"http://service.common.address.directories.kernel.oss.seltevo.ru/\"><return>"
        + "<list xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"ns2:country\"><id>1</id><title>Россия</title></list>"
        + "<list xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"ns2:country\"><id>2</id><title>Казахстан</title></list>"
        + "<page><pageIndex>1</pageIndex><pageSize>25</pageSize><recordCount>2</recordCount></page>"
        + "</return></ns2:searchCountryListResponse></soap:Body></soap:Envelope>";

    private static HttpServer server;
    private static String url;

    @BeforeAll
    static void start()
        throws IOException
    {
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/bgbilling/login", exchange -> {
            String form = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
            if( form.contains( "user=admin" ) && form.contains( "pswd=secret" ) )
            {
                exchange.getResponseHeaders().add( "Set-Cookie", "JSESSIONID=s1; Path=/bgbilling" );
                reply( exchange, 200, "<data status=\"ok\"/>" );
            }
            else
            {
                reply( exchange, 200, "<data status=\"error\">Неверный пароль</data>" );
            }
        } );
        server.createContext( "/bgbilling/ws/0/" + AddressService.class.getName(), exchange -> {
            String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
            boolean session = "JSESSIONID=s1".equals( exchange.getRequestHeaders().getFirst( "Cookie" ) );
            reply( exchange, session && body.contains( "searchCountryList" ) ? 200 : 403, session ? COUNTRIES : "" );
        } );
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply( HttpExchange exchange, int code, String text )
        throws IOException
    {
        byte[] data = text.getBytes( StandardCharsets.UTF_8 );
        exchange.getResponseHeaders().add( "Content-Type", "text/xml; charset=UTF-8" );
        exchange.sendResponseHeaders( code, data.length );
        exchange.getResponseBody().write( data );
        exchange.close();
    }

    @AfterAll
    static void stop()
    {
        server.stop( 0 );
    }

    @Test
    void login()
        throws Exception
    {
        BGMessageException e = assertThrows( BGMessageException.class, () -> TransferManager.login( url, "admin", "wrong" ) );
        assertEquals( "Неверный пароль", e.getMessage() );

        TransferManager.login( url, "admin", "secret" );
        assertEquals( "JSESSIONID=s1", TransferManager.getSessionCookie() );
    }

    @Test
    void countriesOfTheAddressScreen()
        throws Exception
    {
        TransferManager.login( url, "admin", "secret" );
        ClientContext context = new ClientContext( "admin", 0, 0, null );
        SearchResult<Country> result = context.getPort( AddressService.class ).searchCountryList( "", "subs", null );
        assertEquals( "Казахстан", result.getList().get( 1 ).getTitle() );
        assertEquals( 2, result.getPage().getRecordCount() );

        if( GraphicsEnvironment.isHeadless() )
        {
            return;
        }
        // The screen builds when shown and loads the countries through its tab's context.
        JTable[] table = new JTable[1];
        SwingUtilities.invokeAndWait( () -> {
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
            table[0] = findTable( tab );
            frame.dispose();
        } );
        assertNotNull( table[0] );
        assertEquals( 2, table[0].getRowCount() );
        assertTrue( "Россия".equals( table[0].getValueAt( 0, 1 ) ) );
    }

    /**
     * The first table that has rows.
     */
    private static JTable findTable( Container container )
    {
        for( Component component : container.getComponents() )
        {
            if( component instanceof JTable && ((JTable)component).getRowCount() > 0 )
            {
                return (JTable)component;
            }
            if( component instanceof Container )
            {
                JTable result = findTable( (Container)component );
                if( result != null )
                {
                    return result;
                }
            }
        }
        return null;
    }
}
