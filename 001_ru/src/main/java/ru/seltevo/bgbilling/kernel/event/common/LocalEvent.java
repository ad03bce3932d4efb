package ru.seltevo.bgbilling.kernel.event.common;

/**
 * Событие, обрабатываемое только в этом процессе.
 */
public abstract class LocalEvent
    extends Event
{
    protected LocalEvent()
    {
    }

    protected LocalEvent( int moduleId, int contractId, int userId )
    {
        super( moduleId, contractId, userId );
    }
}
