package ru.seltevo.bgbilling.kernel.application.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Ответ на CheckApplicationRunEvent: приложение с этим app.id уже работает.
 */
public class ApplicationRunningEvent
    extends Event
{
    private final int applicationId;

    public ApplicationRunningEvent( int applicationId )
    {
        this.applicationId = applicationId;
    }

    public int getApplicationId()
    {
        return applicationId;
    }
}
