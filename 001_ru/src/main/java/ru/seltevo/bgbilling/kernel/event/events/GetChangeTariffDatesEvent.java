/*
 * Request event asking handlers for the dates from which a contract may switch from one tariff
 * plan to another within a tariff group. The caller fills in the group, the reference date and
 * both plan ids, dispatches the event, then reads dateList; dateList is the only writable field.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;

/**
 * Запрос дат, с которых можно сменить тариф; dateList null - даты по режиму перехода группы.
 */
public class GetChangeTariffDatesEvent
    extends Event
{
    private TariffGroup tariffGroup;
    private Date date;
    private int fromTariffPlanId;
    private int toTariffPlanId;
    /**
     * Stays null unless a handler calls setDateList, so the caller has to check for null before
     * iterating.
     */
    private List<Date> dateList;

    protected GetChangeTariffDatesEvent()
    {
    }

    public GetChangeTariffDatesEvent( int userId, int contractId, TariffGroup tariffGroup, Date date, int fromTariffPlanId, int toTariffPlanId )
    {
        super( 0, contractId, userId );
        this.tariffGroup = tariffGroup;
        this.date = date;
        this.fromTariffPlanId = fromTariffPlanId;
        this.toTariffPlanId = toTariffPlanId;
    }

    public TariffGroup getTariffGroup()
    {
        return tariffGroup;
    }

    public Date getDate()
    {
        return date;
    }

    public int getFromTariffPlanId()
    {
        return fromTariffPlanId;
    }

    public int getToTariffPlanId()
    {
        return toTariffPlanId;
    }

    public List<Date> getDateList()
    {
        return dateList;
    }

    /**
     * The list is stored by reference, as given.
     */
    public void setDateList( List<Date> dateList )
    {
        this.dateList = dateList;
    }
}
