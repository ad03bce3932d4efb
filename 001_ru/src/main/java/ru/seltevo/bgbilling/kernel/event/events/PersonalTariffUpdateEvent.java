/*
 * Event naming a saved personal tariff by id only, so a listener that needs its data has to load
 * it by that id.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Персональный тариф договора записан.
 */
public class PersonalTariffUpdateEvent
    extends Event
{
    private int personalTariffId;

    protected PersonalTariffUpdateEvent()
    {
    }

    /**
     * Same argument order as the delete event: userId, contractId, tariff id.
     */
    public PersonalTariffUpdateEvent( int userId, int contractId, int personalTariffId )
    {
        super( 0, contractId, userId );
        this.personalTariffId = personalTariffId;
    }

    public int getPersonalTariffId()
    {
        return personalTariffId;
    }
}
