/*
 * Typed reader over the servlet request parameters. Each getter reads one parameter by name and
 * parses it. The typed getters fall back to the caller's default when the value is absent, blank
 * or unparsable.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Параметры запроса HTTP с разбором значений; пустое или неверное значение - значение по умолчанию.
 */
public class ActionRequest
{
    private final HttpServletRequest request;

    public ActionRequest( HttpServletRequest request )
    {
        this.request = request;
    }

    public String get( String name )
    {
        return request.getParameter( name );
    }

    public String get( String name, String defaultValue )
    {
        String value = request.getParameter( name );
        // Only a missing parameter is replaced; an empty string is returned as it is.
        return value != null ? value : defaultValue;
    }

    public int getInt( String name, int defaultValue )
    {
        return Utils.parseInt( request.getParameter( name ), defaultValue );
    }

    public boolean getBoolean( String name, boolean defaultValue )
    {
        String value = request.getParameter( name );
        if( Utils.isBlankString( value ) )
        {
            return defaultValue;
        }
        value = value.trim();
        // Only "1", "true" or "on" (the words in any case) count as true. Any other non-blank
        // value, such as "yes" or "0", gives false, not the default.
        return "1".equals( value ) || "true".equalsIgnoreCase( value ) || "on".equalsIgnoreCase( value );
    }

    /**
     * Дата в формате dd.MM.yyyy.
     */
    public Date getDate( String name, Date defaultValue )
    {
        Date value = TimeUtils.parseDate( request.getParameter( name ), "dd.MM.yyyy" );
        // The default is used whenever TimeUtils.parseDate returns null.
        return value != null ? value : defaultValue;
    }

    public BigDecimal getBigDecimal( String name, BigDecimal defaultValue )
    {
        String value = request.getParameter( name );
        try
        {
            // A comma is accepted as the decimal separator after trimming, so " 12,50 " gives
            // 12.50; a malformed value such as "1.2.3" gives the default.
            return Utils.isBlankString( value ) ? defaultValue : new BigDecimal( value.trim().replace( ',', '.' ) );
        }
        catch( NumberFormatException e )
        {
            return defaultValue;
        }
    }
}
