/*
 * Notice that a contract parameter changed, carrying the parameter id and its new untyped value.
 * The module id is always 0, and setError from a listener has no effect because the base no-op is
 * kept.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменён параметр договора; value - новое значение (null - параметр удалён).
 */
public class ContractParamChangedEvent
    extends Event
{
    private int paramId;
    private Object value;

    protected ContractParamChangedEvent()
    {
    }

    public ContractParamChangedEvent( int userId, int contractId, int paramId, Object value )
    {
        super( 0, contractId, userId );
        this.paramId = paramId;
        this.value = value;
    }

    public int getParamId()
    {
        return paramId;
    }

    public Object getValue()
    {
        return value;
    }
}
