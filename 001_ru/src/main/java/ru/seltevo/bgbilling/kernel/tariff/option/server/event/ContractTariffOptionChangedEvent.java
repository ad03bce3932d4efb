package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;

/**
 * Изменилась тарифная опция договора; state: 1 - подключена, 2 - отключена, 3 - переподключена, 4 - удалена.
 */
public class ContractTariffOptionChangedEvent
    extends Event
{
    private int state;
    private ContractTariffOption contractTariffOption;

    protected ContractTariffOptionChangedEvent()
    {
    }

    public ContractTariffOptionChangedEvent( int contractId, int userId, int state, ContractTariffOption contractTariffOption )
    {
        super( 0, contractId, userId );
        this.state = state;
        this.contractTariffOption = contractTariffOption;
    }

    public int getState()
    {
        return state;
    }

    public ContractTariffOption getContractTariffOption()
    {
        return contractTariffOption;
    }
}
