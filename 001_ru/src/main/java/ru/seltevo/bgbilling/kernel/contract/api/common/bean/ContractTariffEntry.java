/*
 * Mutable row bean for a contract's tariff list. One type covers both a contract tariff plan and a
 * personal tariff, told apart by the personal flag. Each field has a plain getter and setter.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;

/**
 * Строка списка тарифов договора: тарифный план договора или персональный тариф.
 */
public class ContractTariffEntry
{
    private int id;
    private String title;
    private Date dateFrom;
    private Date dateTo;
    /**
     * true marks a personal tariff row and false a contract tariff plan row.
     */
    private boolean personal;
    /**
     * Defaults to 0, and canCancel to false, when the row is filled without these setters.
     */
    private int replacedFromContractTariffId;
    /**
     * The dates are java.util.Date objects stored and returned by reference, so changing one
     * outside also changes this row.
     */
    private boolean canCancel;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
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

    public boolean isPersonal()
    {
        return personal;
    }

    public void setPersonal( boolean personal )
    {
        this.personal = personal;
    }

    public int getReplacedFromContractTariffId()
    {
        return replacedFromContractTariffId;
    }

    public void setReplacedFromContractTariffId( int replacedFromContractTariffId )
    {
        this.replacedFromContractTariffId = replacedFromContractTariffId;
    }

    public boolean isCanCancel()
    {
        return canCancel;
    }

    public void setCanCancel( boolean canCancel )
    {
        this.canCancel = canCancel;
    }
}
