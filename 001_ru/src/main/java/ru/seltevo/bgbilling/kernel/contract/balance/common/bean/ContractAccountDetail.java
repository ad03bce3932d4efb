/*
 * Mutable bean for one detail line of a contract's accrual for a service over a period. Each line
 * carries an entity id, a title, a cost, an amount and a sum. Every field starts as null or 0
 * until a setter fills it.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import ru.seltevo.common.model.Period;

/**
 * Строка детализации наработки договора по услуге за период.
 */
public class ContractAccountDetail
{
    private int contractId;
    private int serviceId;
    /**
     * 0 until set; the bean attaches no meaning of its own to it.
     */
    private int entityId;
    private Period period;
    private String title;
    private BigDecimal cost;
    private BigDecimal amount;
    /**
     * Stored exactly as given: nothing here derives it from cost and amount. A line with cost 10
     * and amount 3 can carry a sum other than 30 if the caller sets one.
     */
    private BigDecimal sum;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public void setServiceId( int serviceId )
    {
        this.serviceId = serviceId;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public void setEntityId( int entityId )
    {
        this.entityId = entityId;
    }

    public Period getPeriod()
    {
        return period;
    }

    public void setPeriod( Period period )
    {
        this.period = period;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public BigDecimal getCost()
    {
        return cost;
    }

    public void setCost( BigDecimal cost )
    {
        this.cost = cost;
    }

    public BigDecimal getAmount()
    {
        return amount;
    }

    public void setAmount( BigDecimal amount )
    {
        this.amount = amount;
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
