/*
 * An event that carries a recorded charge; the contract id comes from the charge and the acting
 * user's id is passed in by the caller.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Записан расход договора.
 */
public class ChargeEvent
    extends Event
{
    private Charge charge;

    protected ChargeEvent()
    {
    }

    public ChargeEvent( int userId, Charge charge )
    {
        // The charge must not be null, because its contract id is read before it is stored.
        super( 0, charge.getContractId(), userId );
        this.charge = charge;
    }

    public Charge getCharge()
    {
        return charge;
    }
}
