/*
 * Event carrying a changed contract object, whose own contract id is used as the event's contract
 * id.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Объект договора изменён.
 */
public class ContractUpdateObjectEvent
    extends Event
{
    private ContractObject object;

    protected ContractUpdateObjectEvent()
    {
    }

    /**
     * object must not be null, because its getContractId is called before the field is set.
     */
    public ContractUpdateObjectEvent( int userId, ContractObject object )
    {
        super( 0, object.getContractId(), userId );
        this.object = object;
    }

    public ContractObject getObject()
    {
        return object;
    }
}
