/*
 * Describes one way a tariff option can be activated: the dates it is offered, the charge sum and
 * type, how the subscription period is computed, and how deactivation, reactivation and deletion
 * behave. The period is given either by activatePeriod or by the packed periodMode together with
 * periodCol. The static mode method unpacks periodMode into its three decimal digits.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Режим активации тарифной опции: когда доступен, сколько стоит (тип расхода), период действия подписки
 * (activatePeriod или periodMode и periodCol), режимы деактивации, реактивации, удаления и возврата расхода.
 */
public class TariffOptionActivateMode
    extends IdTitle
{
    private int optionId;
    private Date dateFrom;
    private Date dateTo;
    /**
     * Starts at zero, but the DAO overwrites it with the column value, which is null when
     * charge_summa is NULL.
     */
    private BigDecimal chargeSumma = BigDecimal.ZERO;
    private int chargeTypeId;
    private String activatePeriod;
    private int periodMode;
    private int periodCol;
    private int deactivationMode;
    private int reactivationMode;
    private int deleteMode;
    private int deleteChargeMode;

    /**
     * Режим периода: единица периода (1 - минута, 2 - час, 3 - день, 4 - неделя, 5 - месяц, 6 - год), начало
     * (2 - начало текущего периода, 3 - начало следующего, 4 - начало следующего часа, иначе - момент активации) и
     * конец (2 - по границе периода); periodMode = единица * 100 + начало * 10 + конец.
     */
    public static int[] mode( int periodMode )
    {
        // Splits by decimal digits: 531 gives {5, 3, 1}, that is, a month unit, a start at the
        // beginning of the next period, and an end digit other than the boundary value 2. A value
        // of 0 gives {0, 0, 0}. Values above 999 leave several digits in the first element, so
        // 1234 gives {12, 3, 4}. Negative values give negative parts because Java integer division
        // truncates toward zero.
        return new int[] { periodMode / 100, periodMode / 10 % 10, periodMode % 10 };
    }

    public int getOptionId()
    {
        return optionId;
    }

    public void setOptionId( int optionId )
    {
        this.optionId = optionId;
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

    public BigDecimal getChargeSumma()
    {
        return chargeSumma;
    }

    public void setChargeSumma( BigDecimal chargeSumma )
    {
        this.chargeSumma = chargeSumma;
    }

    public int getChargeTypeId()
    {
        return chargeTypeId;
    }

    public void setChargeTypeId( int chargeTypeId )
    {
        this.chargeTypeId = chargeTypeId;
    }

    public String getActivatePeriod()
    {
        return activatePeriod;
    }

    public void setActivatePeriod( String activatePeriod )
    {
        this.activatePeriod = activatePeriod;
    }

    public int getPeriodMode()
    {
        return periodMode;
    }

    public void setPeriodMode( int periodMode )
    {
        this.periodMode = periodMode;
    }

    public int getPeriodCol()
    {
        return periodCol;
    }

    public void setPeriodCol( int periodCol )
    {
        this.periodCol = periodCol;
    }

    public int getDeactivationMode()
    {
        return deactivationMode;
    }

    public void setDeactivationMode( int deactivationMode )
    {
        this.deactivationMode = deactivationMode;
    }

    public int getReactivationMode()
    {
        return reactivationMode;
    }

    public void setReactivationMode( int reactivationMode )
    {
        this.reactivationMode = reactivationMode;
    }

    public int getDeleteMode()
    {
        return deleteMode;
    }

    public void setDeleteMode( int deleteMode )
    {
        this.deleteMode = deleteMode;
    }

    public int getDeleteChargeMode()
    {
        return deleteChargeMode;
    }

    public void setDeleteChargeMode( int deleteChargeMode )
    {
        this.deleteChargeMode = deleteChargeMode;
    }
}
