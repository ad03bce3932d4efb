/*
 * Event naming a deleted personal tariff of a contract by its id only.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Персональный тариф договора удалён.
 */
public class PersonalTariffDeleteEvent
    extends Event
{
    private int personalTariffId;

    protected PersonalTariffDeleteEvent()
    {
    }

    /**
     * userId precedes contractId here, while super takes contractId first.
     */
    public PersonalTariffDeleteEvent( int userId, int contractId, int personalTariffId )
    {
        super( 0, contractId, userId );
        this.personalTariffId = personalTariffId;
    }

    public int getPersonalTariffId()
    {
        return personalTariffId;
    }
}
