/*
 * Event handing modules a contract's new limit; no user id is taken, so 0 goes to the Event base
 * in its place.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменён лимит договора (для модулей): новый лимит.
 */
public class LimitChangedEvent
    extends Event
{
    private BigDecimal limit;

    protected LimitChangedEvent()
    {
    }

    public LimitChangedEvent( int contractId, BigDecimal limit )
    {
        super( 0, contractId, 0 );
        this.limit = limit;
    }

    public BigDecimal getLimit()
    {
        return limit;
    }
}
