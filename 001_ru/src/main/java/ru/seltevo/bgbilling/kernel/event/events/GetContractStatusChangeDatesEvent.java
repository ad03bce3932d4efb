package ru.seltevo.bgbilling.kernel.event.events;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Запрос дат, с которых (и по которые) абонент может сменить текущий статус договора status.
 * Без обработчика списки остаются null - действуют правила смены статусов.
 */
public class GetContractStatusChangeDatesEvent
    extends Event
{
    private int status;
    private Date date;
    private List<Date> dateList;
    private List<Date> dateToList;

    protected GetContractStatusChangeDatesEvent()
    {
    }

    public GetContractStatusChangeDatesEvent( int userId, int contractId, int status, Date date )
    {
        super( 0, contractId, userId );
        this.status = status;
        this.date = date;
    }

    public int getStatus()
    {
        return status;
    }

    public Date getDate()
    {
        return date;
    }

    public List<Date> getDateList()
    {
        return dateList;
    }

    public void setDateList( List<Date> dateList )
    {
        this.dateList = dateList;
    }

    public List<Date> getDateToList()
    {
        return dateToList;
    }

    public void setDateToList( List<Date> dateToList )
    {
        this.dateToList = dateToList;
    }
}
