/*
 * Event that passes the acting user id to LocalEvent, with both other constructor arguments zero,
 * and keeps the given Street for listeners to read through getNewItem.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

/**
 * Изменение улицы справочника адресов: новое значение (null - удалён).
 */
public class StreetModifiedEvent
    extends LocalEvent
{
    private Street newItem;

    /**
     * Leaves newItem null without calling the user constructor.
     */
    protected StreetModifiedEvent()
    {
    }

    public StreetModifiedEvent( int userId, Street newItem )
    {
        super( 0, 0, userId );
        this.newItem = newItem;
    }

    public Street getNewItem()
    {
        return newItem;
    }
}
