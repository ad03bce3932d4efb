/*
 * Request event for cancelling a subscriber's tariff change, with the current and previous
 * ContractTariff. Listeners may record an error or a message, or mark the cancellation as already
 * done. The caller reads these from the event after EventProcessor.request returns. The module id
 * is always 0, so listener contexts open with module 0.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Запрос на отмену смены тарифа абонентом: обработчик может сделать отмену сам (processed), вернуть ошибку или сообщение.
 */
public class CancelTariffEvent
    extends Event
{
    private ContractTariff contractTariff;
    private ContractTariff contractTariffPrevious;
    private String error;
    private String message;
    private boolean processed;

    protected CancelTariffEvent()
    {
    }

    /**
     * Arguments come in the order user then contract, while super takes module, contract, user.
     */
    public CancelTariffEvent( int userId, int contractId, ContractTariff contractTariff, ContractTariff contractTariffPrevious )
    {
        super( 0, contractId, userId );
        this.contractTariff = contractTariff;
        this.contractTariffPrevious = contractTariffPrevious;
    }

    public ContractTariff getContractTariff()
    {
        return contractTariff;
    }

    public ContractTariff getContractTariffPrevious()
    {
        return contractTariffPrevious;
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
