/*
 * Notice sent after an object parameter of a contract changed, carrying the stored EntityAttr. The
 * module id is always 0, and errors set by listeners are dropped because the base accessors are
 * not overridden.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Значение параметра объекта договора изменено (код объекта - entityId значения).
 */
public class ContractObjectParameterUpdateEvent
    extends Event
{
    private EntityAttr entityAttr;

    protected ContractObjectParameterUpdateEvent()
    {
    }

    public ContractObjectParameterUpdateEvent( int userId, int contractId, EntityAttr entityAttr )
    {
        super( 0, contractId, userId );
        this.entityAttr = entityAttr;
    }

    public EntityAttr getEntityAttr()
    {
        return entityAttr;
    }
}
