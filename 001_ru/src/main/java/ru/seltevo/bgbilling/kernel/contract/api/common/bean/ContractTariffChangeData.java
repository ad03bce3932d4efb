/*
 * Mutable request bean for a subscriber's tariff change: the ContractTariff record it starts from,
 * the target plan and its group, the start date and a comment.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;

/**
 * Смена тарифа абонентом: с какой записи, на какой план из какой группы, с какой даты.
 */
public class ContractTariffChangeData
{
    private int fromContractTariffId;
    private int tariffGroupId;
    private int toTariffPlanId;
    /**
     * A java.util.Date is mutable and is stored and returned by reference, so a caller that
     * changes the Date afterwards also changes this bean.
     */
    private Date fromDate;
    /**
     * No initializer, so the comment stays null unless set.
     */
    private String comment;

    public int getFromContractTariffId()
    {
        return fromContractTariffId;
    }

    public void setFromContractTariffId( int fromContractTariffId )
    {
        this.fromContractTariffId = fromContractTariffId;
    }

    public int getTariffGroupId()
    {
        return tariffGroupId;
    }

    public void setTariffGroupId( int tariffGroupId )
    {
        this.tariffGroupId = tariffGroupId;
    }

    public int getToTariffPlanId()
    {
        return toTariffPlanId;
    }

    public void setToTariffPlanId( int toTariffPlanId )
    {
        this.toTariffPlanId = toTariffPlanId;
    }

    public Date getFromDate()
    {
        return fromDate;
    }

    public void setFromDate( Date fromDate )
    {
        this.fromDate = fromDate;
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
