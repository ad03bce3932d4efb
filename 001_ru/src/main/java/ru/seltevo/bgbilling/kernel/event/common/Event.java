/*
 * Base for all server events, Serializable, carrying the ids of the module, the contract and the
 * user behind the event. The error accessors do nothing here: getError returns null and setError
 * discards its value, unless a subclass overrides both to keep the error.
 */
package ru.seltevo.bgbilling.kernel.event.common;

import java.io.Serializable;

/**
 * Событие сервера: модуль, договор и пользователь, вызвавшие его.
 */
public abstract class Event
    implements Serializable
{
    private int moduleId;
    private int contractId;
    private int userId;

    /**
     * Leaves all three ids at 0.
     */
    protected Event()
    {
    }

    protected Event( int moduleId, int contractId, int userId )
    {
        this.moduleId = moduleId;
        this.contractId = contractId;
        this.userId = userId;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public int getContractId()
    {
        return contractId;
    }

    public int getUserId()
    {
        return userId;
    }

    /**
     * Ошибка, которую вернул обработчик события-запроса.
     */
    public String getError()
    {
        return null;
    }

    public void setError( String error )
    {
    }
}
