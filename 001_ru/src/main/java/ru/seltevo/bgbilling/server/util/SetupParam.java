/*
 * Reads the application id from app.id and the module id from mid out of a parameter map, with 0
 * as the default for each.
 */
package ru.seltevo.bgbilling.server.util;

import ru.seltevo.common.ParameterMap;

/**
 * Общие параметры приложения.
 */
public class SetupParam
{
    public static int getApplicationId( ParameterMap setup )
    {
        return setup.getInt( "app.id", 0 );
    }

    public static int getModuleId( ParameterMap setup )
    {
        return setup.getInt( "mid", 0 );
    }
}
