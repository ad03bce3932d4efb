/*
 * An event that carries an accepted payment; the contract id is taken from the payment and the
 * acting user's id is given by the caller.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Принят платёж на договор.
 */
public class PaymentEvent
    extends Event
{
    private Payment payment;

    protected PaymentEvent()
    {
    }

    public PaymentEvent( int userId, Payment payment )
    {
        // The payment must not be null, because its contract id is read before it is stored.
        super( 0, payment.getContractId(), userId );
        this.payment = payment;
    }

    public Payment getPayment()
    {
        return payment;
    }
}
