package ru.seltevo.bgbilling.kernel.module.server.event;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;

/**
 * Список модулей изменён (добавлен, переименован или удалён модуль).
 */
public class ModulesChangedEvent
    extends LocalEvent
{
    public ModulesChangedEvent( int userId )
    {
        super( 0, 0, userId );
    }
}
