/*
 * Request event for a subscriber's tariff change, naming the tariff group, the current
 * ContractTariff, the target plan and the start date. Listeners may record an error or a message,
 * or set processed to show they made the change themselves. The caller reads these fields after
 * EventProcessor.request returns. The module id is always 0.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;

/**
 * Запрос на смену тарифа абонентом: обработчик может сделать смену сам (processed), вернуть ошибку или сообщение.
 */
public class ChangeTariffByTaskEvent
    extends Event
{
    private TariffGroup tariffGroup;
    private ContractTariff fromContractTariff;
    private TariffPlan toTariff;
    private Date fromDate;
    private String error;
    private String message;
    private boolean processed;

    protected ChangeTariffByTaskEvent()
    {
    }

    /**
     * Arguments come in the order user then contract, while super takes module, contract, user.
     */
    public ChangeTariffByTaskEvent( int userId, int contractId, TariffGroup tariffGroup, ContractTariff fromContractTariff, TariffPlan toTariff, Date fromDate )
    {
        super( 0, contractId, userId );
        this.tariffGroup = tariffGroup;
        this.fromContractTariff = fromContractTariff;
        this.toTariff = toTariff;
        // The date reference is stored as given, so later changes to that Date object show through
        // getFromDate.
        this.fromDate = fromDate;
    }

    public TariffGroup getTariffGroup()
    {
        return tariffGroup;
    }

    public ContractTariff getFromContractTariff()
    {
        return fromContractTariff;
    }

    public TariffPlan getToTariff()
    {
        return toTariff;
    }

    public Date getFromDate()
    {
        return fromDate;
    }

    /**
     * Overridden so that an error from a listener is kept; the base class would discard it.
     */
    @Override
    public String getError()
    {
        return error;
    }

    @Override
    public void setError( String error )
    {
        this.error = error;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage( String message )
    {
        this.message = message;
    }

    public boolean isProcessed()
    {
        return processed;
    }

    public void setProcessed( boolean processed )
    {
        this.processed = processed;
    }
}
