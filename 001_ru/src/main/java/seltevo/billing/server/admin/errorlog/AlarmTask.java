package seltevo.billing.server.admin.errorlog;

/**
 * Периодическая проверка, сообщающая о неисправности через {@link AlarmSender#sendAlarm}.
 */
public interface AlarmTask
{
    public void check( long time );
}
