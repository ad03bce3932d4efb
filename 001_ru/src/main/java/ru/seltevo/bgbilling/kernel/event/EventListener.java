/*
 * Callback that EventProcessor runs for each matching event, with a fresh per-event context.
 */
package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Обработчик событий типа E.
 */
@FunctionalInterface
public interface EventListener<E extends Event>
{
    public void notify( E e, EventListenerContext ctx )
        throws BGException;
}
