/*
 * Describes a contract's tariff option that was deactivated or deleted, as an Event carrying the
 * contract option, its activation mode and the option itself; the base event gets 0 as its first
 * argument, the contract id of the contract option and the acting user id.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;

/**
 * Тарифная опция деактивирована или удалена.
 */
public class TariffOptionDeactivatedEvent
    extends Event
{
    private ContractTariffOption contractTariffOption;
    private TariffOptionActivateMode mode;
    private TariffOption option;

    /**
     * Leaves all three fields null; only subclasses and same-package code can call it.
     */
    protected TariffOptionDeactivatedEvent()
    {
    }

    public TariffOptionDeactivatedEvent( int userId, ContractTariffOption contractTariffOption, TariffOptionActivateMode mode, TariffOption option )
    {
        super( 0, contractTariffOption.getContractId(), userId );
        this.contractTariffOption = contractTariffOption;
        this.mode = mode;
        this.option = option;
    }

    public ContractTariffOption getContractTariffOption()
    {
        return contractTariffOption;
    }

    public TariffOptionActivateMode getMode()
    {
        return mode;
    }

    public TariffOption getOption()
    {
        return option;
    }
}
