/*
 * Kernel-side counterpart of LimitChangedEvent with the same shape: a contract id and its new
 * limit, with 0 passed to the Event base in place of a user id.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменён лимит договора (для ядра): новый лимит.
 */
public class SystemLimitChangedEvent
    extends Event
{
    private BigDecimal limit;

    protected SystemLimitChangedEvent()
    {
    }

    public SystemLimitChangedEvent( int contractId, BigDecimal limit )
    {
        super( 0, contractId, 0 );
        this.limit = limit;
    }

    public BigDecimal getLimit()
    {
        return limit;
    }
}
