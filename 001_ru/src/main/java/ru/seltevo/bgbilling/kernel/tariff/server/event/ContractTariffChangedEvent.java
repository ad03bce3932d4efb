package ru.seltevo.bgbilling.kernel.tariff.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменились тарифы договора (тарифные деревья договора нужно перечитать).
 */
public class ContractTariffChangedEvent
    extends Event
{

    protected ContractTariffChangedEvent()
    {
    }

    public ContractTariffChangedEvent( int contractId )
    {
        super( 0, contractId, 0 );
    }
}
