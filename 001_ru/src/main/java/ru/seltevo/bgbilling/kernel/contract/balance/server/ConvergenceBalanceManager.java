/*
 * Shared singleton that returns a contract's balance at a given time. It opens a BalanceUtils on
 * the connection taken from a ConnectionSet and wraps the result together with the contract and
 * the time.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server;

import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Текущий баланс договоров: остаток месяца по contract_balance за вычетом действующих резервов.
 */
public class ConvergenceBalanceManager
{
    /**
     * The class holds no other fields, so this one instance serves every caller.
     */
    private static final ConvergenceBalanceManager instance = new ConvergenceBalanceManager();

    public static ConvergenceBalanceManager getInstance()
    {
        return instance;
    }

    public ConvergenceBalance getBalance( ConnectionSet connectionSet, int contractId, long time )
        throws BGException
    {
        // A new BalanceUtils is opened and closed on every call; the long time is turned into a
        // Date for it.
        try( BalanceUtils balanceUtils = new BalanceUtils( connectionSet.getConnection() ) )
        {
            return new ConvergenceBalance( contractId, time, balanceUtils.getBalance( new Date( time ), contractId ) );
        }
    }
}
