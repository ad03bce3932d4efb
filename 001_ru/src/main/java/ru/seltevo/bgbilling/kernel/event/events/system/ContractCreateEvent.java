/*
 * Event about creating a contract from a pattern. The user, contract id, pattern and extra params
 * are fixed at construction, while the error text and the date pair stay writable for whoever
 * handles the event.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.Date;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Создание договора по шаблону: с check - запрос модулям, можно ли создать (отказ - в error), без него - договор создан.
 */
public class ContractCreateEvent
    extends Event
{
    private ContractPattern pattern;
    private Map<String, Object> params;
    private boolean check;
    /**
     * dateFrom and dateTo are not constructor arguments; both stay null until setDateFrom or
     * setDateTo is called.
     */
    private Date dateFrom;
    private Date dateTo;
    /**
     * The Event error accessors are overridden, so the refusal text is held in this field and not
     * in the base class.
     */
    private String error;

    protected ContractCreateEvent()
    {
    }

    public ContractCreateEvent( int userId, int contractId, ContractPattern pattern, Map<String, Object> params, boolean check )
    {
        super( 0, contractId, userId );
        this.pattern = pattern;
        this.params = params;
        this.check = check;
    }

    public ContractPattern getPattern()
    {
        return pattern;
    }

    public Map<String, Object> getParams()
    {
        return params;
    }

    public boolean isCheck()
    {
        return check;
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
