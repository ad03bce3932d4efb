package ru.seltevo.oss.kernel.directories.domain.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Дерево доменов изменено (создание, изменение, удаление, перенос).
 */
public class DomainModifiedEvent
    extends Event
{
    public DomainModifiedEvent( int moduleId, int userId )
    {
        super( moduleId, 0, userId );
    }
}
