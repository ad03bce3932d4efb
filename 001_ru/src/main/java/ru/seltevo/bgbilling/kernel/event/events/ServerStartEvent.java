package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Сервер запущен.
 */
public class ServerStartEvent
    extends Event
{
}
