/*
 * Request event sent before an object parameter of a contract is changed, carrying the new
 * EntityAttr. A listener blocks the change by setting an error, which this class keeps because it
 * overrides the error accessors. The module id is always 0.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Перед изменением значения параметра объекта договора: обработчик может запретить изменение текстом ошибки.
 */
public class ContractObjectParameterBeforeUpdateEvent
    extends Event
{
    private EntityAttr entityAttr;
    private String error;

    protected ContractObjectParameterBeforeUpdateEvent()
    {
    }

    public ContractObjectParameterBeforeUpdateEvent( int userId, int contractId, EntityAttr entityAttr )
    {
        super( 0, contractId, userId );
        this.entityAttr = entityAttr;
    }

    public EntityAttr getEntityAttr()
    {
        return entityAttr;
    }

    /**
     * Overridden so that the veto text set by a listener can be read back by the caller.
     */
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
