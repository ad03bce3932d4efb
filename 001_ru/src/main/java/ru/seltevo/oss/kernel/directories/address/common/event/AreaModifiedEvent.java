/*
 * Event that passes the acting user id to LocalEvent, with both other constructor arguments zero,
 * and keeps the given Area for listeners to read through getNewItem.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;

/**
 * Изменение района справочника адресов: новое значение (null - удалён).
 */
public class AreaModifiedEvent
    extends LocalEvent
{
    private Area newItem;

    /**
     * Leaves newItem null.
     */
    protected AreaModifiedEvent()
    {
    }

    public AreaModifiedEvent( int userId, Area newItem )
    {
        super( 0, 0, userId );
        this.newItem = newItem;
    }

    public Area getNewItem()
    {
        return newItem;
    }
}
