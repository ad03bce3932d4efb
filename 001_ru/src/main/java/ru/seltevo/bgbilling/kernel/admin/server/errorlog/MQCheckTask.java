/*
 * Alarm check that tries to open a TCP connection to the configured message broker. It does
 * nothing when mq.host is not set.
 */
package ru.seltevo.bgbilling.kernel.admin.server.errorlog;

import java.net.InetSocketAddress;
import java.net.Socket;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.AlarmTask;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

/**
 * Проверка доступности брокера сообщений mq.host:mq.port, если он задан.
 */
public class MQCheckTask
    implements AlarmTask
{
    @Override
    public void check( long time )
    {
        String host = Setup.getSetup().get( "mq.host" );
        if( host == null )
        {
            return;
        }
        // 61616 is passed to getInt as the fallback port.
        int port = Setup.getSetup().getInt( "mq.port", 61616 );
        try( Socket socket = new Socket() )
        {
            // Only connects and then closes the socket, with a 5000 ms connect timeout; no data is
            // exchanged.
            socket.connect( new InetSocketAddress( host, port ), 5000 );
        }
        catch( Exception e )
        {
            // The alarm text names the host and port, for example "mq1:61616: Connection refused".
            AlarmSender.sendAlarm( new AlarmErrorMessage( "mq", "Сервер: брокер сообщений недоступен", host + ":" + port + ": " + e.getMessage() ), time );
        }
    }
}
