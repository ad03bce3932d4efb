package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменился баланс договора; type - часть баланса, как в contract_balance (3 - приход, 4 - расход), sum - изменение.
 */
public class ContractBalanceChangedEvent
    extends Event
{
    private int type;
    private BigDecimal sum;

    protected ContractBalanceChangedEvent()
    {
    }

    public ContractBalanceChangedEvent( int contractId, int type, BigDecimal sum )
    {
        super( 0, contractId, 0 );
        this.type = type;
        this.sum = sum;
    }

    public int getType()
    {
        return type;
    }

    public BigDecimal getSum()
    {
        return sum;
    }
}
