/*
 * Event that passes the acting user id to LocalEvent, with both other constructor arguments zero,
 * and keeps the given Quarter for listeners to read through getNewItem.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;

/**
 * Изменение квартала справочника адресов: новое значение (null - удалён).
 */
public class QuarterModifiedEvent
    extends LocalEvent
{
    private Quarter newItem;

    /**
     * Leaves newItem null without calling the user constructor.
     */
    protected QuarterModifiedEvent()
    {
    }

    public QuarterModifiedEvent( int userId, Quarter newItem )
    {
        super( 0, 0, userId );
        this.newItem = newItem;
    }

    public Quarter getNewItem()
    {
        return newItem;
    }
}
