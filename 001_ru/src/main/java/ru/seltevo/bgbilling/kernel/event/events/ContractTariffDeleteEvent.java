/*
 * Event naming a deleted contract tariff record by its id only.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Тариф договора удалён.
 */
public class ContractTariffDeleteEvent
    extends Event
{
    private int contractTariffId;

    protected ContractTariffDeleteEvent()
    {
    }

    /**
     * userId comes before contractId here, while super takes contractId first.
     */
    public ContractTariffDeleteEvent( int userId, int contractId, int contractTariffId )
    {
        super( 0, contractId, userId );
        this.contractTariffId = contractTariffId;
    }

    public int getContractTariffId()
    {
        return contractTariffId;
    }
}
