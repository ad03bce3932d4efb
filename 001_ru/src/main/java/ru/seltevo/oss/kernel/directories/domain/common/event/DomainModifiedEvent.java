/*
 * Event that carries only the changing user's id; both other constructor arguments are zero.
 */
package ru.seltevo.oss.kernel.directories.domain.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Дерево доменов изменено.
 */
public class DomainModifiedEvent
    extends Event
{
    public DomainModifiedEvent( int userId )
    {
        super( 0, 0, userId );
    }
}
