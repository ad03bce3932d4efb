package ru.seltevo.bgbilling.common;

import ru.seltevo.common.Utils;

/**
 * Вывод телефонных номеров по форматам.
 */
public class PhoneUtils
{
    /**
     * Номер по первому формату из formats (через ";"), в котором знаков # столько же, сколько цифр
     * в номере, например "+# (###) ###-##-##"; без подходящего формата - номер как есть.
     */
    public static String phoneToFormat( String formats, String phone )
    {
        if( Utils.isBlankString( formats ) || phone == null )
        {
            return phone;
        }
        String digits = phone.replaceAll( "[^0-9]", "" );
        for( String format : formats.split( ";" ) )
        {
            if( format.chars().filter( c -> c == '#' ).count() == digits.length() )
            {
                StringBuilder result = new StringBuilder();
                int index = 0;
                for( char c : format.trim().toCharArray() )
                {
                    result.append( c == '#' ? digits.charAt( index++ ) : c );
                }
                return result.toString();
            }
        }
        return phone;
    }
}
