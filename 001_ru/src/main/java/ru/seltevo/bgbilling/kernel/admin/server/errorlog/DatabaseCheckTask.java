/*
 * Alarm check that borrows a pooled connection and runs SELECT 1. If anything fails, it sends a
 * database alarm with the error text.
 */
package ru.seltevo.bgbilling.kernel.admin.server.errorlog;

import java.sql.Connection;
import java.sql.Statement;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.AlarmTask;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

/**
 * Проверка доступности базы данных.
 */
public class DatabaseCheckTask
    implements AlarmTask
{
    @Override
    public void check( long time )
    {
        // try-with-resources closes the statement and the connection even when the query throws.
        try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement() )
        {
            st.executeQuery( "SELECT 1" ).close();
        }
        catch( Exception e )
        {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            AlarmSender.sendAlarm( new AlarmErrorMessage( "database", "Сервер: база данных недоступна", String.valueOf( e.getMessage() ), e ), time );
        }
    }
}
