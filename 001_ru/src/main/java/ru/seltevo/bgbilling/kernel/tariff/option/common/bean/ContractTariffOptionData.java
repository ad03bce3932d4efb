/*
 * Carries the parameters of one activation request for a contract's tariff option, as the web
 * service activate method receives it. The fields are plain values with no checks here.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.math.BigDecimal;

import ru.seltevo.common.model.Period;

/**
 * Запрос активации опции: договор, опция, режим, период (null - по режиму), комментарий, своя сумма расхода
 * (null - сумма режима), web - из личного кабинета.
 */
public class ContractTariffOptionData
{
    private int contractId;
    private int optionId;
    /**
     * Names the activation mode of the option that this request asks for.
     */
    private int modeId;
    private Period period;
    /**
     * Defaults to empty text so an omitted comment is not null.
     */
    private String comment = "";
    /**
     * Left null by default, which per the class comment means the sum of the chosen mode applies.
     */
    private BigDecimal chargeSum;
    /**
     * Defaults to false, that is, a request that does not come from the personal account.
     */
    private boolean web;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getOptionId()
    {
        return optionId;
    }

    public void setOptionId( int optionId )
    {
        this.optionId = optionId;
    }

    public int getModeId()
    {
        return modeId;
    }

    public void setModeId( int modeId )
    {
        this.modeId = modeId;
    }

    public Period getPeriod()
    {
        return period;
    }

    public void setPeriod( Period period )
    {
        this.period = period;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public BigDecimal getChargeSum()
    {
        return chargeSum;
    }

    public void setChargeSum( BigDecimal chargeSum )
    {
        this.chargeSum = chargeSum;
    }

    public boolean isWeb()
    {
        return web;
    }

    public void setWeb( boolean web )
    {
        this.web = web;
    }
}
