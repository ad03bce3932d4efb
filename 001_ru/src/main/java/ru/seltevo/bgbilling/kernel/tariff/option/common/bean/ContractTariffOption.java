/*
 * Holds one contract's subscription to a tariff option: its period, the moments of activation and
 * deactivation, the user, and the charge with its sum. Identity rests on the inherited id alone.
 * equals and hashCode use only that id, so two objects with the same positive id are equal
 * whatever their other fields hold.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Подписка договора на тарифную опцию: период действия (timeTo null - бессрочно), режим и момент активации,
 * момент деактивации, расход за активацию и его сумма.
 */
public class ContractTariffOption
    extends Id
{
    private int contractId;
    private int optionId;
    private String optionTitle;
    /**
     * Starts as empty text rather than null, so a freshly created subscription has a usable
     * comment before anything is loaded into it.
     */
    private String optionComment = "";
    private Date timeFrom;
    private Date timeTo;
    private Date activatedTime;
    private int activatedMode;
    private Date deactivatedTime;
    private int userId;
    private int chargeId;
    /**
     * Defaults to zero so a subscription built in code carries an amount, but loading a row whose
     * summa column is NULL replaces it with null.
     */
    private BigDecimal sum = BigDecimal.ZERO;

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

    public String getOptionTitle()
    {
        return optionTitle;
    }

    public void setOptionTitle( String optionTitle )
    {
        this.optionTitle = optionTitle;
    }

    public String getOptionComment()
    {
        return optionComment;
    }

    public void setOptionComment( String optionComment )
    {
        this.optionComment = optionComment;
    }

    public Date getTimeFrom()
    {
        return timeFrom;
    }

    public void setTimeFrom( Date timeFrom )
    {
        this.timeFrom = timeFrom;
    }

    public Date getTimeTo()
    {
        return timeTo;
    }

    public void setTimeTo( Date timeTo )
    {
        this.timeTo = timeTo;
    }

    public Date getActivatedTime()
    {
        return activatedTime;
    }

    public void setActivatedTime( Date activatedTime )
    {
        this.activatedTime = activatedTime;
    }

    public int getActivatedMode()
    {
        return activatedMode;
    }

    public void setActivatedMode( int activatedMode )
    {
        this.activatedMode = activatedMode;
    }

    public Date getDeactivatedTime()
    {
        return deactivatedTime;
    }

    public void setDeactivatedTime( Date deactivatedTime )
    {
        this.deactivatedTime = deactivatedTime;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    public int getChargeId()
    {
        return chargeId;
    }

    public void setChargeId( int chargeId )
    {
        this.chargeId = chargeId;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum )
    {
        this.sum = sum;
    }

    /**
     * Сумма расхода для колонки "summa" таблиц подписок.
     */
    public BigDecimal getSumma()
    {
        // Returns the same field as getSum, so setSum changes both getters at once.
        return sum;
    }

    @Override
    public boolean equals( Object obj )
    {
        // An id of zero or less marks a subscription not yet stored, and such an object equals
        // nothing, not even itself; for example, two new objects with id 0 compare unequal, while
        // two loaded copies with id 42 compare equal.
        return obj instanceof ContractTariffOption && getId() > 0 && ((ContractTariffOption)obj).getId() == getId();
    }

    @Override
    public int hashCode()
    {
        // Returns the id so that objects equal under equals share a hash; unsaved objects all hash
        // to their non-positive id.
        return getId();
    }

}
