/*
 * Starts the application server as a separate JVM whose working directory is a temporary folder,
 * then drives it over its command port. start writes the configuration files and launches the
 * process, and send captures a command's printed reply. The context builds two instances of Bean,
 * one through its constructor and one through a factory method. Each instance appends its
 * lifecycle steps to lifecycle.txt, which the test reads once the process has ended.
 */
package ru.seltevo.bgbilling.kernel.application.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.ConstructorProperties;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.seltevo.common.jmx.MBeanAttribute;

/**
 * Приложение запускается отдельным процессом в каталоге с conf/test.*, как из server/.
 */
public class ApplicationTest
{
    /**
     * With app.id=7 and command port P, first gets port P, sum 7 + 1 = 8 and one touch. second is
     * built by Bean.create with port P + 1, because the executor bean exists, and gets the
     * factory's sum of -1.
     */
    private static final String XML = """
        <application context="test">
            <scheduledExecutorService name="executor"/>
            <bean name="appId" class="java.lang.Integer">setup#app.id</bean>
            <bean name="first" class="ru.seltevo.bgbilling.kernel.application.server.ApplicationTest$Bean">
                <param name="name" value="first"/>
                <param name="port">setup#admin.port</param>
                <param name="sum">appId + 1</param>
                <invoke method="touch"/>
            </bean>
            <bean name="second" class="ru.seltevo.bgbilling.kernel.application.server.ApplicationTest$Bean">
                <constructor factoryMethod="create">
                    <param name="name" value="second"/>
                    <param name="port">executor != null ? first.port + 1 : 0</param>
                </constructor>
            </bean>
        </application>
        """;

    @TempDir
    Path dir;

    /**
     * The port is chosen on the first start call and reused by later calls in the same test, so a
     * second launch collides with the first.
     */
    private int port;

    @Test
    public void runsBeansAndAnswersCommands()
        throws Exception
    {
        Process app = start( "app.id=7" );
        try
        {
            String status = "";
            // Polls up to 20 times at 500 ms, about 10 seconds, until a status reply begins with
            // Uptime.
            for( int i = 0; i < 20 && !status.startsWith( "Uptime" ); i++ )
            {
                Thread.sleep( 500 );
                status = send( "status" );
            }
            assertTrue( status.contains( "Trees in cache: 0" ) && status.contains( "Pool: active" ), status );
            assertEquals( "GC called", send( "gc" ) );
            // Both beans answer the bean command and their lines are joined. second was never
            // touched, so its count stays 0.
            assertEquals( "first " + port + " 8 1\nsecond " + (port + 1) + " -1 0", send( "bean" ) );
            assertEquals( String.valueOf( port ), send( "mbeanGet", "ru.seltevo.bgbilling.kernel.application.server:type=ApplicationTest$Bean", "Port" ) );

            // A second launch on the same command port exits with status 255 and reports that the
            // port is busy.
            Process second = start( "app.id=7" );
            assertEquals( 255, second.waitFor() );
            assertTrue( new String( second.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).contains( "Порт команд " + port + " занят" ) );
        }
        finally
        {
            app.destroy();
            app.waitFor( 20, TimeUnit.SECONDS );
        }
        // Init and start follow declaration order, while stop and destroy run in reverse. Every
        // stop is logged before any destroy.
        assertEquals( "init first,init second,start first,start second,stop second,stop first,destroy second,destroy first",
            Files.readString( dir.resolve( "lifecycle.txt" ) ).trim().replace( "\n", "," ) );
    }

    @Test
    public void refusesWithoutAppId()
        throws Exception
    {
        Process app = start( "" );
        assertEquals( 255, app.waitFor() );
        assertTrue( new String( app.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).contains( "Parameter app.id not defined" ) );
    }

    private Process start( String appId )
        throws IOException
    {
        // Binding a UDP socket to port 0 lets the system pick a free port, which is released when
        // the socket closes and then handed to the application as admin.port.
        if( port == 0 )
        {
            try( DatagramSocket socket = new DatagramSocket( 0 ) )
            {
                port = socket.getLocalPort();
            }
        }
        Files.createDirectories( dir.resolve( "conf" ) );
        Files.writeString( dir.resolve( "conf/test.properties" ), appId + "\nadmin.port=" + port
            + "\ndb.url=jdbc:mariadb://127.0.0.1:3306/bgbilling\ndb.user=bgbilling\ndb.pswd=bgbilling\n" );
        Files.writeString( dir.resolve( "conf/test.xml" ), XML );
        // Runs the same java binary and class path as the test, with -Dapp.config=test selecting
        // conf/test.*. Merging stderr into stdout lets getInputStream show the startup errors.
        return new ProcessBuilder( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty( "java.class.path" ), "-Dapp.config=test", Application.class.getName() )
            .directory( dir.toFile() ).redirectErrorStream( true ).start();
    }

    private String send( String... command )
    {
        // sendCommand prints its reply to System.out, so the stream is swapped for a buffer and
        // restored in finally, even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut( new PrintStream( buffer, true, StandardCharsets.UTF_8 ) );
        try
        {
            CommandPortListener.sendCommand( "127.0.0.1", port, command );
        }
        finally
        {
            System.setOut( out );
        }
        return buffer.toString( StandardCharsets.UTF_8 ).trim();
    }

    public static class Bean
        implements ExtendedLifecycle, CommandListener
    {
        private final String name;
        private final int port;
        private final int sum;
        private int touched;

        @ConstructorProperties( { "name", "port", "sum" } )
        public Bean( String name, int port, int sum )
        {
            this.name = name;
            this.port = port;
            this.sum = sum;
        }

        @MethodProperties( { "name", "port" } )
        public static Bean create( String name, int port )
        {
            return new Bean( name, port, -1 );
        }

        @MBeanAttribute
        public int getPort()
        {
            return port;
        }

        public void touch()
        {
            touched++;
        }

        private void log( String what )
            throws IOException
        {
            // The path is relative, so each line, such as "init first", is appended inside the
            // test's temporary directory.
            Files.writeString( Path.of( "lifecycle.txt" ), what + " " + name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND );
        }

        public void init() throws IOException { log( "init" ); }
        public void start() throws IOException { log( "start" ); }
        public void stop() throws IOException { log( "stop" ); }
        public void destroy() throws IOException { log( "destroy" ); }

        public String getCommandsHelp()
        {
            return "";
        }

        public String executeCommand( String cmd, String param )
        {
            // Only the bean command gets a reply, such as "first 40000 8 1"; any other command
            // gets an empty string.
            return "bean".equals( cmd ) ? name + " " + port + " " + sum + " " + touched : "";
        }
    }
}
