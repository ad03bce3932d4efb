package ru.seltevo.bgbilling.client.runner;

import java.io.File;

/**
 * Окружение запуска клиента.
 */
public class BGClientRunnerUtil
{
    /**
     * Каталог локальных настроек пользователя: ~/.bgbilling, создаётся при первом обращении.
     */
    public static File getLocalSettingsDir()
    {
        File dir = new File( System.getProperty( "user.home" ), ".bgbilling" );
        dir.mkdirs();
        return dir;
    }
}
