package ru.seltevo.bgbilling.server.util;

import ru.seltevo.common.Preferences;

/**
 * Параметры сервера или приложения из файла, например "conf.application" - conf/application.properties.
 */
public class DefaultServerSetup
    extends Preferences
{
    public DefaultServerSetup( String name )
    {
        super( name );
    }
}
