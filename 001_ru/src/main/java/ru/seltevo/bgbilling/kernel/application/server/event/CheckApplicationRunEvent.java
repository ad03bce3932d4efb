/*
 * Immutable request event carrying the app.id to check; ApplicationRunningEvent answers it with
 * the same id when that application already runs.
 */
package ru.seltevo.bgbilling.kernel.application.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Запрос: запущено ли уже приложение с этим app.id.
 */
public class CheckApplicationRunEvent
    extends Event
{
    private final int applicationId;

    public CheckApplicationRunEvent( int applicationId )
    {
        this.applicationId = applicationId;
    }

    public int getApplicationId()
    {
        return applicationId;
    }
}
