/*
 * Event that hands listeners a contract's new current status; the contract and user ids go to the
 * Event base and the status object is stored as given.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractStatus;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Сменился текущий статус договора (для модулей).
 */
public class ContractStatusChangedTopicEvent
    extends Event
{
    private ContractStatus status;

    /**
     * Leaves status null.
     */
    protected ContractStatusChangedTopicEvent()
    {
    }

    public ContractStatusChangedTopicEvent( int contractId, int userId, ContractStatus status )
    {
        super( 0, contractId, userId );
        this.status = status;
    }

    public ContractStatus getStatus()
    {
        return status;
    }
}
