/*
 * Event carrying the saved contract tariff object as given, with add true for a new record and
 * false for a change to an existing one.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Тариф договора записан: add - новая запись.
 */
public class ContractTariffUpdateEvent
    extends Event
{
    private ContractTariff contractTariff;
    private boolean add;

    protected ContractTariffUpdateEvent()
    {
    }

    /**
     * userId comes first and contractId second; super takes them in the reverse order.
     */
    public ContractTariffUpdateEvent( int userId, int contractId, ContractTariff contractTariff, boolean add )
    {
        super( 0, contractId, userId );
        this.contractTariff = contractTariff;
        this.add = add;
    }

    public ContractTariff getContractTariff()
    {
        return contractTariff;
    }

    public boolean isAdd()
    {
        return add;
    }
}
