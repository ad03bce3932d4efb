package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Объект договора переносится на другой объект (код 0 - объект удалён): модули переносят на него свои данные.
 */
public class ObjectMoveEvent
    extends Event
{
    private int objectId;
    private int newObjectId;

    protected ObjectMoveEvent()
    {
    }

    public ObjectMoveEvent( int userId, int contractId, int objectId, int newObjectId )
    {
        super( 0, contractId, userId );
        this.objectId = objectId;
        this.newObjectId = newObjectId;
    }

    public int getObjectId()
    {
        return objectId;
    }

    public int getNewObjectId()
    {
        return newObjectId;
    }
}
