package ru.seltevo.bgbilling.kernel.event.processors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Поток сервера, доставляющий опубликованные события обработчикам.
 */
public class ServerEventProcessor
    extends Thread
{
    private static final Logger logger = LogManager.getLogger();

    private final Setup setup;

    public ServerEventProcessor( Setup setup )
    {
        super( "ServerEventProcessor" );
        this.setup = setup;
        setDaemon( true );
    }

    @Override
    public void run()
    {
        EventProcessor.getInstance().dispatch();
    }
}
