/*
 * Mutable bean linking a contract to a customer for a period that includes time of day, held as a
 * PeriodWithTime; each field has a plain getter and setter.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

import ru.seltevo.common.model.PeriodWithTime;

/**
 * Привязка договора к клиенту на период.
 */
public class CustomerLink
{
    private int customerId;
    private int contractId;
    /**
     * No initializer, so the period is null until set.
     */
    private PeriodWithTime period;

    public int getCustomerId()
    {
        return customerId;
    }

    public void setCustomerId( int customerId )
    {
        this.customerId = customerId;
    }

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public PeriodWithTime getPeriod()
    {
        return period;
    }

    public void setPeriod( PeriodWithTime period )
    {
        this.period = period;
    }
}
