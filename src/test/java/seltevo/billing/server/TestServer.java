/*
 * Starts one server process lazily and shares it with every test in the JVM, with helpers to send
 * HTTP and SOAP requests to it and to run SQL on the test database directly. url() is the entry
 * point: its first call builds a home under target/, copies webroot, log config and the kernel
 * action file into it, writes data.properties, starts the process and waits for /login to answer;
 * later calls only return the URL. post, soap and login all go through url(), so any of them
 * starts the server if needed. setup() lazily builds a separate database Setup with its own pool
 * for titles() and insert().
 */
package seltevo.billing.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * One real server for the job tests of a test run: `Server start` in a server home under target/
 * (on free ports) on the test database, stopped when the tests end. Requests go to it as the
 * client sends them.
 */
public class TestServer
{
    /**
     * Picked once at class initialisation; HTTP_PORT is part of every URL url() returns.
     */
    public static final int HTTP_PORT = freePort();
    public static final int ADMIN_PORT = freePort();

    /**
     * Non-null once the server has been launched; url() is synchronized, so concurrent first
     * callers start one process.
     */
    private static Process process;
    private static Setup setup;

    /**
     * The server's context URL, e.g. http://127.0.0.1:18081/bgbilling; starts the server once.
     */
    public static synchronized String url()
        throws Exception
    {
        if( process == null )
        {
            // target/ is created first because createTempDirectory requires its parent directory
            // to exist.
            Path home = Files.createTempDirectory( Files.createDirectories( Path.of( "target" ) ), "test-server" ).toAbsolutePath();
            Files.createDirectories( home.resolve( "data" ) );
            // the server's pages: the subscriber's web cabinet, the contract card template
            try( var files = Files.walk( Path.of( "server/webroot" ) ) )
            {
                // Files.walk lists a directory before its contents, so each directory is created
                // before files are copied into it; the root itself maps to home/webroot.
                for( Path file : (Iterable<Path>)files::iterator )
                {
                    Path target = home.resolve( "webroot" ).resolve( Path.of( "server/webroot" ).relativize( file ) );
                    if( Files.isDirectory( file ) )
                    {
                        Files.createDirectories( target );
                    }
                    else
                    {
                        Files.copy( file, target );
                    }
                }
            }
            Files.copy( Path.of( "server/data/log4j2.xml" ), home.resolve( "data/log4j2.xml" ) );
            Files.createDirectories( home.resolve( "actions" ) );
            Files.copy( Path.of( "server/actions/kernel.xml" ), home.resolve( "actions/kernel.xml" ) );
            // Besides ports and database, these settings are what other tests rely on, for example
            // contractcard names the XSL template the contract card test renders.
            Files.writeString( home.resolve( "data/data.properties" ), String.join( "\n", "port.admin=" + ADMIN_PORT,
                "connector.http=127.0.0.1:" + HTTP_PORT, "db.url=jdbc:mariadb://127.0.0.1:3306/bgbilling", "db.user=bgbilling",
                "db.pswd=bgbilling", "db.pool.max=5", "dynamic.checkOnStart=0", "license.server.url=http://127.0.0.1:18099/license",
                "contractcard=contract_card.xsl:Карточка договора", "web.api.enable=1", "contract.limit.1.groups=999999",
                "contract.status.web.change=0:4;4:0" ) );
            process = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
                System.getProperty( "java.class.path" ), Server.class.getName(), "start" ).directory( home.toFile() ).redirectErrorStream( true )
                .redirectOutput( home.resolve( "server.out" ).toFile() ).start();
            // The hook destroys the server when the test JVM exits, since nothing else stops it.
            Runtime.getRuntime().addShutdownHook( new Thread( process::destroy ) );
            HttpClient client = HttpClient.newHttpClient();
            long end = System.currentTimeMillis() + 90000;
            while( true )
            {
                try
                {
                    // Any HTTP response ends the wait; only a failed connection means the server
                    // is not up yet.
                    client.send( HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + HTTP_PORT + "/bgbilling/login" ) ).build(),
                        HttpResponse.BodyHandlers.discarding() );
                    break;
                }
                catch( Exception e )
                {
                    // Fails if the process died or 90 seconds passed; the message names the home,
                    // whose server.out holds the log.
                    assertTrue( process.isAlive() && System.currentTimeMillis() < end, "the test server did not start, see " + home );
                    Thread.sleep( 300 );
                }
            }
        }
        return "http://127.0.0.1:" + HTTP_PORT + "/bgbilling";
    }

    /**
     * A port that is free now.
     */
    public static int freePort()
    {
        // Port 0 lets the system pick a free port; the socket is closed on return, so the port is
        // free only at that moment.
        try( java.net.ServerSocket socket = new java.net.ServerSocket( 0 ) )
        {
            return socket.getLocalPort();
        }
        catch( java.io.IOException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Settings and pool of the test database, for the tests' own queries.
     */
    public static synchronized Setup setup()
        throws Exception
    {
        if( setup == null )
        {
            Path dir = Files.createDirectories( Path.of( "target", "test-setup" ) );
            Files.writeString( dir.resolve( "data.properties" ),
                "db.url=jdbc:mariadb://127.0.0.1:3306/bgbilling\ndb.user=bgbilling\ndb.pswd=bgbilling\ndb.pool.max=3\n" );
            setup = new Setup( dir.resolve( "data" ).toString() );
        }
        return setup;
    }

    /**
     * A client with its own cookies (its own session).
     */
    public static HttpClient client()
    {
        // Each client keeps its own cookies, so each login holds a separate session.
        return HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
    }

    public static void login( HttpClient client )
        throws Exception
    {
        // The reply must be exactly the ok element once body() has stripped the XML declaration.
        assertEquals( "<data status=\"ok\"/>", body( post( client, "/login", "user=admin&pswd=admin" ) ) );
    }

    /**
     * A form POST to a path of the context.
     */
    public static HttpResponse<String> post( HttpClient client, String path, String form )
        throws Exception
    {
        return post( client, path, form, "application/x-www-form-urlencoded; charset=UTF-8" );
    }

    public static HttpResponse<String> post( HttpClient client, String path, String body, String contentType )
        throws Exception
    {
        // Calls url() for the base, which starts the server if this is the first request.
        HttpRequest request = HttpRequest.newBuilder( URI.create( url() + path ) ).header( "Content-Type", contentType )
            .POST( HttpRequest.BodyPublishers.ofString( body, StandardCharsets.UTF_8 ) ).build();
        return client.send( request, HttpResponse.BodyHandlers.ofString( StandardCharsets.UTF_8 ) );
    }

    /**
     * A SOAP call of the web service iface (interface's full name) of module 0.
     */
    public static HttpResponse<String> soap( HttpClient client, String iface, String namespace, String body )
        throws Exception
    {
        // Posts to /ws/0/ plus the interface name, wrapping body in a SOAP envelope that binds the
        // ns prefix to namespace.
        return post( client, "/ws/0/" + iface, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\""
            + namespace + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>", "text/xml; charset=UTF-8" );
    }

    /**
     * The XML reply without its declaration.
     */
    public static String body( HttpResponse<String> reply )
    {
        // Fails on any status other than 200, printing the body; then drops a leading declaration
        // only, e.g. `<?xml version="1.0"?><data status="ok"/>` becomes `<data status="ok"/>`.
        assertEquals( 200, reply.statusCode(), reply.body() );
        return reply.body().replaceFirst( "^<\\?xml[^>]*\\?>", "" );
    }

    /**
     * The second column of each row of the query.
     */
    public static List<String> titles( String query )
        throws Exception
    {
        List<String> result = new ArrayList<>();
        // Only the second column is read as a string, so queries put a key or filler first; an
        // empty result gives an empty list.
        try( Connection con = setup().getDBConnectionFromPool(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( query ) )
        {
            while( rs.next() )
            {
                result.add( rs.getString( 2 ) );
            }
        }
        return result;
    }

    /**
     * Runs an SQL update on the test database and returns the new row's id.
     */
    public static int insert( String sql )
        throws Exception
    {
        // Also used for DELETE; LAST_INSERT_ID is per connection, so it is read on the same
        // connection, and for statements that insert nothing it returns whatever that pooled
        // connection last held, which callers ignore.
        try( Connection con = setup().getDBConnectionFromPool(); Statement st = con.createStatement() )
        {
            st.executeUpdate( sql );
            try( ResultSet rs = st.executeQuery( "SELECT LAST_INSERT_ID()" ) )
            {
                rs.next();
                return rs.getInt( 1 );
            }
        }
    }
}
