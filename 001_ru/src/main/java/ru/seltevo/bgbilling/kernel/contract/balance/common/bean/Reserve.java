/*
 * Mutable bean for one reservation of a contract's funds: type, sum, start and end dates and a
 * comment, with the id inherited from Id. Following the class comment, an unset end date marks a
 * reserve that is still in effect.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Резерв средств договора: тип, сумма, период (без конца - действует), комментарий.
 */
public class Reserve
    extends Id
{
    private int contractId;
    private int typeId;
    /**
     * No default: null until set.
     */
    private BigDecimal sum;
    private Date dateFrom;
    /**
     * Null while the reserve is in effect; setting it gives the reserve an end.
     */
    private Date dateTo;
    private String comment;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public void setTypeId( int typeId )
    {
        this.typeId = typeId;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum )
    {
        this.sum = sum;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }
}
