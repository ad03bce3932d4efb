package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Тарифная опция, подключённая договору на период.
 */
public class ContractTariffOption
    extends Id
{
    private int optionId;
    private Date timeFrom;
    private Date timeTo;

    public int getOptionId()
    {
        return optionId;
    }

    public void setOptionId( int optionId )
    {
        this.optionId = optionId;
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
}
