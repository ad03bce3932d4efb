/*
 * Event raised when an option is activated or reactivated, carrying the subscription, the mode
 * used and the option, while reactivate tells the two cases apart. The contract id is taken from
 * the subscription, so the constructor needs a non-null contractTariffOption.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;

/**
 * Тарифная опция активирована (reactivate - реактивирована).
 */
public class TariffOptionActivatedEvent
    extends Event
{
    private ContractTariffOption contractTariffOption;
    private TariffOptionActivateMode mode;
    private TariffOption option;
    private boolean reactivate;

    /**
     * Leaves every field null or false.
     */
    protected TariffOptionActivatedEvent()
    {
    }

    public TariffOptionActivatedEvent( int userId, ContractTariffOption contractTariffOption, TariffOptionActivateMode mode, TariffOption option, boolean reactivate )
    {
        // Dereferences contractTariffOption inside the super call, so a null subscription throws
        // before any field is set.
        super( 0, contractTariffOption.getContractId(), userId );
        this.contractTariffOption = contractTariffOption;
        this.mode = mode;
        this.option = option;
        this.reactivate = reactivate;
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

    public boolean isReactivate()
    {
        return reactivate;
    }
}
