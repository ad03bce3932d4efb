/*
 * Immutable value pairing a contract and a moment with that contract's balance, built by
 * ConvergenceBalanceManager.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server;

import java.math.BigDecimal;

/**
 * Баланс договора на момент времени.
 */
public class ConvergenceBalance
{
    private final int contractId;
    /**
     * Epoch milliseconds, because the manager passes it straight to new Date(time).
     */
    private final long time;
    private final BigDecimal balance;

    public ConvergenceBalance( int contractId, long time, BigDecimal balance )
    {
        this.contractId = contractId;
        this.time = time;
        this.balance = balance;
    }

    public int getContractId()
    {
        return contractId;
    }

    public long getTime()
    {
        return time;
    }

    public BigDecimal getBalance()
    {
        return balance;
    }
}
