/*
 * Event stating that a contract's subscription to a tariff option changed, carrying the kind of
 * change and the subscription. The constructor passes 0, the contract id and the user id to Event.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;

/**
 * Изменилась подписка договора на тарифную опцию: type 1 - активация, 2 - деактивация, 3 - реактивация, 4 - удаление.
 */
public class ContractTariffOptionChangedEvent
    extends Event
{
    private int type;
    private ContractTariffOption contractTariffOption;

    /**
     * The no-argument constructor leaves type at 0 and the subscription null.
     */
    protected ContractTariffOptionChangedEvent()
    {
    }

    public ContractTariffOptionChangedEvent( int contractId, int userId, int type, ContractTariffOption contractTariffOption )
    {
        super( 0, contractId, userId );
        this.type = type;
        this.contractTariffOption = contractTariffOption;
    }

    public int getType()
    {
        return type;
    }

    public ContractTariffOption getContractTariffOption()
    {
        return contractTariffOption;
    }

    private int state;

    public int getState()
    {
        return state;
    }
}
