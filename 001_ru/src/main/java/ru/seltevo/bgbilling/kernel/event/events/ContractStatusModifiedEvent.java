/*
 * Event pairing a contract status period before and after one edit; a listener compares the two to
 * tell whether a period was added, removed or changed.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractStatus;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменён период статуса договора: old - прежний (null - добавлен), new - новый (null - удалён).
 */
public class ContractStatusModifiedEvent
    extends Event
{
    private ContractStatus oldContractStatus;
    private ContractStatus newContractStatus;

    protected ContractStatusModifiedEvent()
    {
    }

    /**
     * An edit of an existing period passes both values non-null; the constructor checks neither,
     * so both null is also accepted.
     */
    public ContractStatusModifiedEvent( int contractId, int userId, ContractStatus oldContractStatus, ContractStatus newContractStatus )
    {
        super( 0, contractId, userId );
        this.oldContractStatus = oldContractStatus;
        this.newContractStatus = newContractStatus;
    }

    public ContractStatus getOldContractStatus()
    {
        return oldContractStatus;
    }

    public ContractStatus getNewContractStatus()
    {
        return newContractStatus;
    }
}
