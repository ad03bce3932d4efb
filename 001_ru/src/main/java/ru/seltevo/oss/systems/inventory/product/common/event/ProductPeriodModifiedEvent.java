/*
 * Event built from a contract id and a user id when a contract's product periods change; it adds
 * no fields of its own.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменились периоды продуктов договора.
 */
public class ProductPeriodModifiedEvent
    extends Event
{
    protected ProductPeriodModifiedEvent()
    {
    }

    public ProductPeriodModifiedEvent( int contractId, int userId )
    {
        super( 0, contractId, userId );
    }
}
