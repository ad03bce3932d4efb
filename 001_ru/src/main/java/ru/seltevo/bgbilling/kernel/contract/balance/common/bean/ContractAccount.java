/*
 * Plain bean for a contract's accrued amount for one service in one month. It has an empty
 * constructor and one that sets all four fields at once.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Наработка договора по услуге за месяц (дата - первое число месяца).
 */
public class ContractAccount
{
    private int contractId;
    /**
     * Identifies the month; the class comment asks for its first day, which the setter does not
     * check.
     */
    private Date date;
    /**
     * Has no default, so it is null after the empty constructor, unlike the amounts in
     * ContractBalance.
     */
    private BigDecimal sum;
    private int serviceId;

    public ContractAccount()
    {
    }

    public ContractAccount( int contractId, Date date, BigDecimal sum, int serviceId )
    {
        this.contractId = contractId;
        this.date = date;
        this.sum = sum;
        this.serviceId = serviceId;
    }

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

    public int getServiceId()
    {
        return serviceId;
    }

    public void setServiceId( int serviceId )
    {
        this.serviceId = serviceId;
    }
}
