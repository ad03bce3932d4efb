package ru.seltevo.bgbilling.kernel.bgsecure.server;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;

/**
 * Идущие записи действий пользователей: код пользователя - запись. Действия пользователя, проверенные
 * по правам, добавляются в его запись до её остановки.
 */
public class UserActionRecorderCache
{
    private static final UserActionRecorderCache instance = new UserActionRecorderCache();

    private final Map<Integer, RequestRecordLog> inProgress = new ConcurrentHashMap<>();

    public static UserActionRecorderCache getInstance()
    {
        return instance;
    }

    public Map<Integer, RequestRecordLog> getInProgress()
    {
        return inProgress;
    }

    /**
     * Добавляет действие в запись пользователя, если она идёт.
     */
    public void recIfEnable( int userId, String moduleId, String service, String operation, String description, int actionId )
    {
        RequestRecordLog log = inProgress.get( userId );
        if( log != null )
        {
            RecordAction action = new RecordAction();
            action.setModuleId( moduleId );
            action.setActionId( actionId );
            action.setDescription( description );
            action.setService( service );
            action.setOperation( operation );
            synchronized( log )
            {
                log.getActions().add( action );
            }
        }
    }

    /**
     * Останавливает запись пользователя: она уходит из идущих и получает время окончания.
     */
    public RequestRecordLog stopRecording( int userId )
    {
        RequestRecordLog log = inProgress.remove( userId );
        if( log != null )
        {
            log.setEndRecordingTime( new Date() );
        }
        return log;
    }
}
