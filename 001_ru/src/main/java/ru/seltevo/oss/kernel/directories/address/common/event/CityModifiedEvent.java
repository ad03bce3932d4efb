/*
 * Event that passes the acting user id to LocalEvent, with both other constructor arguments zero,
 * and keeps the given City for listeners to read through getNewItem.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;

/**
 * Изменение города справочника адресов: новое значение (null - удалён).
 */
public class CityModifiedEvent
    extends LocalEvent
{
    private City newItem;

    /**
     * Leaves newItem null.
     */
    protected CityModifiedEvent()
    {
    }

    public CityModifiedEvent( int userId, City newItem )
    {
        super( 0, 0, userId );
        this.newItem = newItem;
    }

    public City getNewItem()
    {
        return newItem;
    }
}
