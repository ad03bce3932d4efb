/*
 * Mutable bean for one month of a contract's balance, keyed by year and month. It holds the
 * incoming balance plus that month's payments, accruals, charges and reserve. All amounts start at
 * zero, so an unset part adds nothing when a caller sums them. The bean itself computes no
 * outgoing balance.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;

/**
 * Баланс договора за месяц: входящий остаток, приход, наработка, расход, резерв.
 */
public class ContractBalance
{
    private int year;
    /**
     * Stored as given; no range is checked here.
     */
    private int month;
    /**
     * Balance carried into the month. With the defaults, a bean given only payments of 100 holds
     * incoming 0 and payments 100.
     */
    private BigDecimal incomingSaldo = BigDecimal.ZERO;
    private BigDecimal payments = BigDecimal.ZERO;
    private BigDecimal accounts = BigDecimal.ZERO;
    private BigDecimal charges = BigDecimal.ZERO;
    private BigDecimal reserve = BigDecimal.ZERO;

    public int getYear()
    {
        return year;
    }

    public void setYear( int year )
    {
        this.year = year;
    }

    public int getMonth()
    {
        return month;
    }

    public void setMonth( int month )
    {
        this.month = month;
    }

    public BigDecimal getIncomingSaldo()
    {
        return incomingSaldo;
    }

    public void setIncomingSaldo( BigDecimal incomingSaldo )
    {
        this.incomingSaldo = incomingSaldo;
    }

    public BigDecimal getPayments()
    {
        return payments;
    }

    public void setPayments( BigDecimal payments )
    {
        this.payments = payments;
    }

    public BigDecimal getAccounts()
    {
        return accounts;
    }

    public void setAccounts( BigDecimal accounts )
    {
        this.accounts = accounts;
    }

    public BigDecimal getCharges()
    {
        return charges;
    }

    public void setCharges( BigDecimal charges )
    {
        this.charges = charges;
    }

    public BigDecimal getReserve()
    {
        return reserve;
    }

    public void setReserve( BigDecimal reserve )
    {
        this.reserve = reserve;
    }
}
