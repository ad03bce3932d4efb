package ru.seltevo.oss.kernel.entity.server.utils;

import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

/**
 * Разбор номера дома: "12а" - номер "12" и дробь "а".
 */
public class AddressUtils
{
    /**
     * Ведущие цифры строки дома ("" без цифр).
     */
    public static String getHouse( String houseFrac )
    {
        String value = houseFrac != null ? houseFrac.trim() : "";
        int i = 0;
        while( i < value.length() && Character.isDigit( value.charAt( i ) ) )
        {
            i++;
        }
        return value.substring( 0, i );
    }

    /**
     * Всё после ведущих цифр строки дома, без пробелов по краям; не null.
     */
    public static String getHouseFrac( String houseFrac )
    {
        String value = houseFrac != null ? houseFrac.trim() : "";
        return value.substring( getHouse( value ).length() ).trim();
    }

    /**
     * Город, район, улица или квартал записан прямым SQL: справочник получает новую версию.
     */
    public static void onUpdateAddressCity( Setup setup, int id )
    {
        ServerDirectoryFactory.modified( City.class, 0 );
    }

    public static void onUpdateAddressArea( Setup setup, int id )
    {
        ServerDirectoryFactory.modified( Area.class, 0 );
    }

    public static void onUpdateAddressStreet( Setup setup, int id )
    {
        ServerDirectoryFactory.modified( Street.class, 0 );
    }

    public static void onUpdateAddressQuarter( Setup setup, int id )
    {
        ServerDirectoryFactory.modified( Quarter.class, 0 );
    }
}
