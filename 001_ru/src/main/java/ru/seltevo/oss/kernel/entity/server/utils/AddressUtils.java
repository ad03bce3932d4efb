package ru.seltevo.oss.kernel.entity.server.utils;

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
}
