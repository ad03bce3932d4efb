/*
 * Event that passes the acting user id to LocalEvent, with both other constructor arguments zero,
 * and keeps the given House for listeners to read through getNewItem.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;

/**
 * Изменение дома справочника адресов: новое значение (null - удалён).
 */
public class HouseModifiedEvent
    extends LocalEvent
{
    private House newItem;

    /**
     * Leaves newItem null.
     */
    protected HouseModifiedEvent()
    {
    }

    public HouseModifiedEvent( int userId, House newItem )
    {
        super( 0, 0, userId );
        this.newItem = newItem;
    }

    public House getNewItem()
    {
        return newItem;
    }
}
