package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Группа тарифов: планы, между которыми договор может переходить; домен (0 - общая), позиция тарифа договора,
 * на сколько дней вперёд предлагаются даты перехода и режим перехода (1 - сразу, 2 - со следующей недели,
 * 3 - со следующего месяца, 4 - со следующего дня).
 */
public class TariffGroup
    extends IdTitle
{
    private int domainId;
    private int pos;
    private int daysForward;
    private int transferMode = 1;
    private List<TariffGroupTariff> planList = new ArrayList<>();

    public int getDomainId()
    {
        return domainId;
    }

    public void setDomainId( int domainId )
    {
        this.domainId = domainId;
    }

    public int getPos()
    {
        return pos;
    }

    public void setPos( int pos )
    {
        this.pos = pos;
    }

    public int getDaysForward()
    {
        return daysForward;
    }

    public void setDaysForward( int daysForward )
    {
        this.daysForward = daysForward;
    }

    public int getTransferMode()
    {
        return transferMode;
    }

    public void setTransferMode( int transferMode )
    {
        this.transferMode = transferMode;
    }

    public List<TariffGroupTariff> getPlanList()
    {
        return planList;
    }

    public void setPlanList( List<TariffGroupTariff> planList )
    {
        this.planList = planList;
    }

    public IdTitle toIdTitle()
    {
        return new IdTitle( getId(), getTitle() );
    }
}
