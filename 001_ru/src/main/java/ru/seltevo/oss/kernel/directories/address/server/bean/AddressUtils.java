/*
 * Builds a one-line address from a House bean filled with directory titles and an
 * EntityAttrAddress carrying flat, room, pod, floor, comment and format key. When the format key
 * names a non-blank setup parameter, that parameter is used as a text template. Otherwise a fixed
 * comma-separated form is assembled. The stored context is not read by the shown methods.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

/**
 * Строка адреса по дому из справочника и квартире, комнате, подъезду, этажу.
 */
public class AddressUtils
{
    private final ServerContext context;

    public AddressUtils( ServerContext context )
    {
        this.context = context;
    }

    /**
     * Адрес в формате address.getFormatKey(): шаблон из параметра addrs.format.&lt;ключ&gt; с подстановками
     * ${index}, ${city}, ${area}, ${quarter}, ${street}, ${house}, ${pod}, ${floor}, ${flat}, ${room}, ${comment}.
     * Без шаблона (и для ключа "0") - "индекс, город, улица, д. 12а, под. 1, эт. 2, кв. 3, комн. 4 (комментарий)",
     * пустые части пропускаются. Без дома - текст адреса (title).
     */
    public String getAddress( DefaultServerSetup setup, House house, EntityAttrAddress address )
    {
        if( house == null )
        {
            // Without a house only the address title is returned, and a null title becomes "".
            return address.getTitle() != null ? address.getTitle() : "";
        }
        // A null format key skips the setup lookup entirely. A key with no parameter yields null
        // from setup.get, which falls through to the default form.
        String pattern = address.getFormatKey() != null ? setup.get( "addrs.format." + address.getFormatKey(), null ) : null;
        if( Utils.notBlankString( pattern ) )
        {
            Map<String, String> values = new HashMap<>();
            values.put( "index", house.getPostIndex() );
            values.put( "city", house.getCityTitle() );
            values.put( "area", house.getAreaTitle() );
            values.put( "quarter", house.getQuarterTitle() );
            values.put( "street", house.getStreetTitle() );
            // Number and fraction are glued with no separator, so house 12 with frac "а" gives
            // "12а".
            values.put( "house", house.getHouse() + house.getFrac() );
            // Pod and floor count only when greater than zero; zero or negative values become
            // empty in the template.
            values.put( "pod", address.getPod() > 0 ? String.valueOf( address.getPod() ) : null );
            values.put( "floor", address.getFloor() > 0 ? String.valueOf( address.getFloor() ) : null );
            values.put( "flat", address.getFlat() );
            values.put( "room", address.getRoom() );
            values.put( "comment", address.getComment() );
            for( Map.Entry<String, String> value : values.entrySet() )
            {
                // Each ${name} is replaced by its value, with null values becoming "".
                // Placeholders not in the map stay in the text unchanged.
                pattern = pattern.replace( "${" + value.getKey() + "}", value.getValue() != null ? value.getValue() : "" );
            }
            return pattern;
        }
        // The default form includes index, city and street but not area or quarter titles; only a
        // template can show those.
        List<String> parts = new ArrayList<>();
        add( parts, "", house.getPostIndex() );
        add( parts, "", house.getCityTitle() );
        add( parts, "", house.getStreetTitle() );
        // House 0 with frac "" gives the string "0", which is not blank, so "д. 0" is still added.
        add( parts, "д. ", house.getHouse() + house.getFrac() );
        add( parts, "под. ", address.getPod() > 0 ? String.valueOf( address.getPod() ) : null );
        add( parts, "эт. ", address.getFloor() > 0 ? String.valueOf( address.getFloor() ) : null );
        add( parts, "кв. ", address.getFlat() );
        add( parts, "комн. ", address.getRoom() );
        // Example: index "123456", city "X", street "Y", house 12 "а", pod 1, floor 0, flat "3"
        // and room null give "123456, X, Y, д. 12а, под. 1, кв. 3".
        String result = String.join( ", ", parts );
        if( Utils.notBlankString( address.getComment() ) )
        {
            // The comment is appended after the joined parts. When every part is blank the result
            // is just " (comment)".
            result += " (" + address.getComment() + ")";
        }
        return result;
    }

    private static void add( List<String> parts, String prefix, String value )
    {
        // Skips null and blank values, so no empty piece or stray separator enters the joined
        // string.
        if( Utils.notBlankString( value ) )
        {
            parts.add( prefix + value );
        }
    }
}
