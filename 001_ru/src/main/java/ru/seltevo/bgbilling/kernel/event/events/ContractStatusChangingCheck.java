/*
 * Request-style event: the caller fills in the proposed status change through the constructor,
 * dispatches the event, then reads back the result and message that a handler set. The input
 * fields have only getters, so result and message are the only values that change after
 * construction.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Проверка смены статуса договора перед её выполнением (событие-запрос). Обработчик ставит result:
 * 0 - можно (message - предупреждение), 1 - нельзя (message - причина), 2 - нужно подтверждение
 * (message - вопрос; при confirmChecked подтверждение уже получено).
 */
public class ContractStatusChangingCheck
    extends Event
{
    private int status;
    private Date dateFrom;
    private Date dateTo;
    private String comment;
    private boolean confirmChecked;
    /**
     * Stays 0 (allowed) unless a handler calls setResult, so a check that no handler touches
     * permits the change.
     */
    private int result;
    /**
     * Null until a handler calls setMessage.
     */
    private String message;

    protected ContractStatusChangingCheck()
    {
    }

    public ContractStatusChangingCheck( int contractId, int userId, int status, Date dateFrom, Date dateTo, String comment, boolean confirmChecked )
    {
        super( 0, contractId, userId );
        this.status = status;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.comment = comment;
        this.confirmChecked = confirmChecked;
    }

    public int getStatus()
    {
        return status;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public String getComment()
    {
        return comment;
    }

    public boolean isConfirmChecked()
    {
        return confirmChecked;
    }

    public int getResult()
    {
        return result;
    }

    /**
     * Handlers are expected to set 0, 1 or 2; the class itself does not check the range.
     */
    public void setResult( int result )
    {
        this.result = result;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage( String message )
    {
        this.message = message;
    }
}
