package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Платёж на договор: дата и сумма.
 */
public class Payment
    extends Id
{
    private int contractId;
    private Date date;
    private BigDecimal sum;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum )
    {
        this.sum = sum;
    }
}
