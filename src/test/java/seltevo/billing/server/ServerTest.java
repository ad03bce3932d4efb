/*
 * Runs a separate server process from its own home directory and drives it from outside, as a user
 * would. startServer writes data.properties with three free ports, starts an HTTP responder on
 * LICENSE_PORT that answers 403 "refused" to every request, launches `Server start` with output in
 * server.out, and polls the HTTP port until anything answers. The tests run in their declared
 * order: the first four need the running server, the fifth stops it and checks that commands then
 * fail. command() runs one `Server` process and returns its output; killServer force-kills the
 * server if it is still alive.
 */
package seltevo.billing.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The server's jobs from its start: a server process on the test database, commands sent to its
 * admin port by `Server <command>` processes, as a user runs them.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
public class ServerTest
{
    /**
     * Ports are picked when the class loads, before startServer writes them into data.properties.
     */
    static final int HTTP_PORT = TestServer.freePort();
    static final int ADMIN_PORT = TestServer.freePort();
    static final int LICENSE_PORT = TestServer.freePort();

    static Path home;
    static Process server;

    /**
     * Makes a server home in target/ with the test ports and starts `Server start` in it.
     */
    @BeforeAll
    static void startServer()
        throws Exception
    {
        // createTempDirectory needs target/ to exist already; the path is made absolute because
        // child processes use it as their working directory.
        home = Files.createTempDirectory( Path.of( "target" ), "server-home" ).toAbsolutePath();
        Files.createDirectories( home.resolve( "data" ) );
        Files.createDirectories( home.resolve( "webroot" ) );
        // Source paths are relative to the test's working directory, the project root.
        Files.copy( Path.of( "server/data/log4j2.xml" ), home.resolve( "data/log4j2.xml" ) );
        // main returns once the responder is started; it keeps serving on its own thread inside
        // this JVM.
        stubs.LicenseServer.main( new String[] { String.valueOf( LICENSE_PORT ) } );
        Files.writeString( home.resolve( "data/data.properties" ), String.join( "\n",
            "port.admin=" + ADMIN_PORT,
            "connector.http=127.0.0.1:" + HTTP_PORT,
            "db.url=jdbc:mariadb://127.0.0.1:3306/bgbilling",
            "db.user=bgbilling",
            "db.pswd=bgbilling",
            "dynamic.checkOnStart=0",
            "license.server.url=http://127.0.0.1:" + LICENSE_PORT + "/license" ) );
        // Running in home makes the server read data/data.properties from there; output goes to a
        // file so out() can read it at any time.
        server = java( "start" ).redirectOutput( home.resolve( "server.out" ).toFile() ).start();
        HttpClient client = HttpClient.newHttpClient();
        long end = System.currentTimeMillis() + 90000;
        while( true )
        {
            try
            {
                // Any HTTP response ends the wait; only a failed connection counts as not started.
                client.send( HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + HTTP_PORT + "/bgbilling/" ) ).build(),
                             HttpResponse.BodyHandlers.discarding() );
                break;
            }
            catch( Exception e )
            {
                // Fails setup if the process has died or 90 seconds have passed, showing the
                // server log.
                assertTrue( server.isAlive() && System.currentTimeMillis() < end, "server did not open its HTTP port:\n" + out() );
                Thread.sleep( 500 );
            }
        }
    }

    @AfterAll
    static void killServer()
    {
        // server is null if setup failed before the process started.
        if( server != null && server.isAlive() )
        {
            server.destroyForcibly();
        }
    }

    /**
     * Uses the same java binary and classpath as the test JVM, the server home as working
     * directory, and merges stderr into stdout.
     */
    static ProcessBuilder java( String... args )
    {
        List<String> command = new ArrayList<>( List.of( System.getProperty( "java.home" ) + "/bin/java", "-cp",
                                                        System.getProperty( "java.class.path" ), Server.class.getName() ) );
        command.addAll( List.of( args ) );
        return new ProcessBuilder( command ).directory( home.toFile() ).redirectErrorStream( true );
    }

    /**
     * Runs `Server args...` in the server home and returns what it printed.
     */
    static String command( String... args )
        throws Exception
    {
        // Reads all output before waitFor, so a full pipe cannot block the child; waitFor returns
        // false after 30 seconds and the assertion fails.
        Process process = java( args ).start();
        String output = new String( process.getInputStream().readAllBytes(), "UTF-8" );
        assertTrue( process.waitFor( 30, TimeUnit.SECONDS ) );
        return output;
    }

    static String out()
    {
        try
        {
            return Files.readString( home.resolve( "server.out" ) );
        }
        catch( Exception e )
        {
            // An unreadable or missing log reads as empty, so polling loops keep waiting.
            return "";
        }
    }

    @Test
    @Order( 1 )
    void startOpensHttpAndLogsStart()
        throws Exception
    {
        // One 30-second deadline covers both waits below.
        long end = System.currentTimeMillis() + 30000;
        while( !out().contains( "Start BGBillingServer OK" ) && System.currentTimeMillis() < end )
        {
            Thread.sleep( 200 );
        }
        assertTrue( out().contains( "Start BGBillingServer OK" ), out() );
        while( !out().contains( "ALARM [license]" ) && System.currentTimeMillis() < end )
        {
            Thread.sleep( 200 );
        }
        // The licence alarm is expected because the responder on LICENSE_PORT refuses every
        // request and the server logs its reply.
        assertTrue( out().contains( "ALARM [license]" ) && out().contains( "403 refused" ), out() );
    }

    @Test
    @Order( 2 )
    void statusAndConpoolAnswer()
        throws Exception
    {
        String status = command( "status" );
        assertTrue( status.contains( "BGBillingServer v 1.0" ), status );
        // status must report uptime, memory and pool lines.
        assertTrue( status.contains( "Uptime" ) && status.contains( "Memory" ) && status.contains( "Pool" ), status );
        assertTrue( command( "conpool" ).contains( "Pool: active" ) );
    }

    @Test
    @Order( 3 )
    void unknownCommandIsNamed()
        throws Exception
    {
        assertTrue( command( "foo" ).contains( "Unknown admin command: foo" ) );
        // sysvar prints the server's environment, which contains PATH.
        assertTrue( command( "sysvar" ).contains( "PATH=" ) );
    }

    @Test
    @Order( 4 )
    void noArgumentPrintsHelp()
        throws Exception
    {
        // Running with no arguments prints usage.
        assertTrue( command().contains( "Usage: [start|stop|status" ) );
    }

    @Test
    @Order( 5 )
    void stopEndsTheServerThenCommandsFindNone()
        throws Exception
    {
        assertTrue( command( "stop" ).contains( "OK stopping" ) );
        // After stop the process must exit by itself within 30 seconds and with code 0.
        assertTrue( server.waitFor( 30, TimeUnit.SECONDS ) );
        assertEquals( 0, server.exitValue() );
        // With the admin port closed, a command reports the server unavailable instead of naming
        // the command.
        assertTrue( command( "foo" ).contains( "unavailable" ) );
    }
}
