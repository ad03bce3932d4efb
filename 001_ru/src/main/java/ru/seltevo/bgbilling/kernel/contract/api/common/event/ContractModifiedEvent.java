/*
 * Carries the user and contract codes of a contract change to the Event base.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Договор изменён.
 */
public class ContractModifiedEvent
    extends Event
{
    public ContractModifiedEvent( int userId, int contractId )
    {
        // Argument order differs from this constructor's: a leading 0, then contractId, then
        // userId.
        super( 0, contractId, userId );
    }

    protected ContractModifiedEvent()
    {
    }
}
