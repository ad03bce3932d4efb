package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Закрытие договора на дату: с check - запрос модулям, можно ли закрыть (отказ - в error), без него - договор закрыт.
 */
public class ContractCloseEvent
    extends Event
{
    private Date date;
    private boolean check;
    private String error;

    protected ContractCloseEvent()
    {
    }

    public ContractCloseEvent( int userId, int contractId, Date date, boolean check )
    {
        super( 0, contractId, userId );
        this.date = date;
        this.check = check;
    }

    public Date getDate()
    {
        return date;
    }

    public boolean isCheck()
    {
        return check;
    }

    @Override
    public String getError()
    {
        return error;
    }

    @Override
    public void setError( String error )
    {
        this.error = error;
    }
}
