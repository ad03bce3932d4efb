/*
 * Event raised before an option is activated. It lets handlers block the activation by setting
 * activate false with a message, or replace the charge and the subscription. Contract, option and
 * mode have no setters, while activate, message, charge and contractTariffOption do. The starting
 * value of activate comes from the constructor.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import seltevo.billing.server.contract.bean.Contract;

/**
 * Перед активацией тарифной опции: обработчик может запретить её (activate false, message) или заменить расход и подписку.
 */
public class TariffOptionBeforeActivateEvent
    extends Event
{
    private Contract contract;
    private TariffOption option;
    private TariffOptionActivateMode mode;
    private Charge charge;
    private ContractTariffOption contractTariffOption;
    private boolean activate;
    /**
     * Starts null and changes only through setMessage.
     */
    private String message;

    /**
     * Leaves every field null or false, so activate starts false here.
     */
    protected TariffOptionBeforeActivateEvent()
    {
    }

    public TariffOptionBeforeActivateEvent( int contractId, int userId, Contract contract, TariffOption option, TariffOptionActivateMode mode, Charge charge, ContractTariffOption contractTariffOption, boolean activate )
    {
        // contractId is passed apart from the contract object, and nothing here checks that the
        // two agree.
        super( 0, contractId, userId );
        this.contract = contract;
        this.option = option;
        this.mode = mode;
        this.charge = charge;
        this.contractTariffOption = contractTariffOption;
        this.activate = activate;
    }

    public Contract getContract()
    {
        return contract;
    }

    public TariffOption getOption()
    {
        return option;
    }

    public TariffOptionActivateMode getMode()
    {
        return mode;
    }

    public Charge getCharge()
    {
        return charge;
    }

    public void setCharge( Charge charge )
    {
        // Replaces the charge object that later readers of this event get back from getCharge.
        this.charge = charge;
    }

    public ContractTariffOption getContractTariffOption()
    {
        return contractTariffOption;
    }

    public void setContractTariffOption( ContractTariffOption contractTariffOption )
    {
        // Replaces the subscription object that later readers of this event get back from
        // getContractTariffOption.
        this.contractTariffOption = contractTariffOption;
    }

    public boolean isActivate()
    {
        return activate;
    }

    public void setActivate( boolean activate )
    {
        this.activate = activate;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage( String message )
    {
        this.message = message;
    }
}
