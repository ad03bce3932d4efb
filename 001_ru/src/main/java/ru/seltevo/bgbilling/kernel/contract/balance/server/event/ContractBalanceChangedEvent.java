/*
 * An event that reports a change in a contract's balance, carrying the kind of change and the
 * amount, with the contract id passed straight to the base event.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменился баланс договора: type - вид изменения (4 - расход), summa - на сколько уменьшился.
 */
public class ContractBalanceChangedEvent
    extends Event
{
    private int type;
    private BigDecimal summa;

    protected ContractBalanceChangedEvent()
    {
    }

    public ContractBalanceChangedEvent( int contractId, int type, BigDecimal summa )
    {
        // Only the contract id is passed to the base event; the other two positions get 0, so this
        // event carries no user id.
        super( 0, contractId, 0 );
        this.type = type;
        this.summa = summa;
    }

    public int getType()
    {
        return type;
    }

    public BigDecimal getSumma()
    {
        return summa;
    }
}
