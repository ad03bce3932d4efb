/*
 * Per-event server context with its own new ConnectionSet built from the setup and tagged with the
 * event's module id; EventProcessor commits it after the listener returns, then destroys it.
 */
package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст обработки одного события: своё соединение, фиксируемое после обработчика.
 */
public class EventListenerContext
    extends ServerContext
{
    public EventListenerContext( Setup setup, int moduleId )
    {
        super( setup, ConnectionSet.newInstance( setup, false ), moduleId, 0 );
    }
}
