/*
 * Runs a UDP command port that accepts commands only from loopback addresses and answers each
 * datagram with one reply datagram. The constructor binds the socket, so a port that is already
 * taken fails construction, and then starts a thread running the receive loop. Handlers added
 * later through addListener are seen by that thread because the list is copy-on-write. Each
 * command goes to every handler in turn, and Application's common commands are tried only when no
 * handler answered. sendCommand is the client side of the same exchange.
 */
package ru.seltevo.bgbilling.kernel.application.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;

/**
 * UDP-порт команд приложения. Команда - одна датаграмма в UTF-8, ответ - одна датаграмма.
 * Команду выполняют зарегистрированные обработчики, затем общие команды Application;
 * "help" - описание команд обработчиков.
 * <p>
 * Порт занимает один процесс, поэтому второй экземпляр приложения с теми же настройками
 * не запускается.
 */
public class CommandPortListener
    implements Runnable
{
    private static final Logger logger = LogManager.getLogger();

    /** Наибольший размер датаграммы UDP. */
    private static final int MAX_SIZE = 65507;

    /**
     * Bound once in the constructor and used by the receive thread both for reading commands and
     * for sending replies.
     */
    private final DatagramSocket socket;

    /**
     * Copy-on-write, so the receive thread can iterate while other threads register handlers
     * without a ConcurrentModificationException.
     */
    private final List<CommandListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param host адрес прослушивания; null - все адреса
     */
    public CommandPortListener( String host, int port )
        throws BGException
    {
        try
        {
            socket = new DatagramSocket( host == null ? new InetSocketAddress( port ) : new InetSocketAddress( host, port ) );
        }
        catch( IOException e )
        {
            // Binding fails when another process holds the port, so this message is what a second
            // instance with the same settings reports.
            throw new BGException( "Порт команд " + port + " занят: приложение с этими настройками уже запущено? (" + e.getMessage() + ")", e );
        }

        logger.info( "Listen command port " + port );
        // The thread starts before any handler is registered, so commands that arrive that early
        // reach only the common commands.
        new Thread( this, "CommandPortListener" ).start();
    }

    public void addListener( CommandListener listener )
    {
        listeners.add( listener );
    }

    @Override
    public void run()
    {
        // One buffer is reused for every datagram; the command string is built from it before the
        // next receive overwrites it.
        byte[] buffer = new byte[MAX_SIZE];

        while( true )
        {
            try
            {
                DatagramPacket packet = new DatagramPacket( buffer, buffer.length );
                socket.receive( packet );
                // Datagrams from other hosts are logged and get no reply at all.
                if( !packet.getAddress().isLoopbackAddress() )
                {
                    logger.warn( "Command from non-local address " + packet.getAddress() + " ignored" );
                    continue;
                }
                String command = new String( packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8 ).trim();

                logger.info( "Command: " + command );

                byte[] response = execute( command ).getBytes( StandardCharsets.UTF_8 );
                // A reply longer than one datagram is cut to MAX_SIZE bytes, and it goes back to
                // the sender's address and port.
                socket.send( new DatagramPacket( response, Math.min( response.length, MAX_SIZE ), packet.getSocketAddress() ) );
            }
            catch( Exception ex )
            {
                // Any failure, including a throwing handler, is logged and the loop carries on
                // with the next datagram.
                logger.error( "CommandPortListener error", ex );
            }
        }
    }

    private String execute( String command )
    {
        StringBuilder result = new StringBuilder();

        if( "help".equals( command ) )
        {
            for( CommandListener listener : listeners )
            {
                result.append( listener.getCommandsHelp() );
            }
            return result.toString();
        }

        String cmd = command;
        String param = "";
        // The command is split at the first space: "reload tariff 5" gives cmd "reload" and param
        // "tariff 5". Input is already trimmed, so pos is never 0.
        int pos = command.indexOf( ' ' );
        if( pos > 0 )
        {
            cmd = command.substring( 0, pos );
            param = command.substring( pos + 1 );
        }

        for( CommandListener listener : listeners )
        {
            String answer = listener.executeCommand( cmd, param );
            if( answer != null && answer.length() > 0 )
            {
                // When several handlers answer, their replies are joined with newlines in
                // registration order.
                result.append( result.length() > 0 ? "\n" : "" ).append( answer );
            }
        }

        if( result.length() == 0 )
        {
            // Common commands receive the whole unsplit line, and a null answer becomes the
            // unknown-command text.
            String answer = Application.executeCommonCommand( command );
            result.append( answer != null ? answer : "Неизвестная команда: " + command );
        }

        return result.toString();
    }

    /**
     * Отправляет аргументы, соединённые пробелом, одной командой и печатает ответ.
     */
    public static void sendCommand( String host, int port, String[] args )
    {
        try( DatagramSocket socket = new DatagramSocket() )
        {
            byte[] data = String.join( " ", args ).getBytes( StandardCharsets.UTF_8 );
            socket.send( new DatagramPacket( data, data.length, InetAddress.getByName( host ), port ) );

            DatagramPacket response = new DatagramPacket( new byte[MAX_SIZE], MAX_SIZE );
            // The timeout is set before receive, so a silent or absent server ends the wait after
            // 3 seconds with the "unavailable" message.
            socket.setSoTimeout( 3000 );
            socket.receive( response );

            System.out.println( new String( response.getData(), 0, response.getLength(), StandardCharsets.UTF_8 ) );
        }
        catch( SocketTimeoutException ex )
        {
            System.err.println( "Error: " + host + ":" + port + " unavailable: " + ex.getLocalizedMessage() );
        }
        catch( IOException ex )
        {
            System.err.println( "Error: " + host + ":" + port + ": " + ex.getLocalizedMessage() );
        }
    }
}
