/*
 * Named daemon thread that runs the EventProcessor singleton's dispatch; as a daemon it does not
 * keep the JVM alive, and the thread ends when dispatch returns.
 */
package ru.seltevo.bgbilling.kernel.event.processors;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Поток сервера, доставляющий опубликованные события обработчикам.
 */
public class ServerEventProcessor
    extends Thread
{
    public ServerEventProcessor( Setup setup )
    {
        super( "ServerEventProcessor" );
        setDaemon( true );
    }

    @Override
    public void run()
    {
        EventProcessor.getInstance().dispatch();
    }
}
