/*
 * Helpers for splitting house numbers, for directory change notices and for address formatting.
 * getHouse and getHouseFrac split a house string into its leading digits and the rest.
 * getAddressStruct reads a house from the address directory into a flat AddressStruct. getAddress
 * rebuilds House and EntityAttrAddress objects from such a struct, so the address module's own
 * AddressUtils can produce the text. The onUpdateAddress methods only tell ServerDirectoryFactory
 * that the matching directory has changed.
 */
package ru.seltevo.oss.kernel.entity.server.utils;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;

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
        // Null is treated as "", and the value is trimmed first, so " 12а" still gives "12".
        String value = houseFrac != null ? houseFrac.trim() : "";
        int i = 0;
        // Stops at the first non-digit. "12а" gives i=2 and "12"; "а12" gives i=0 and "".
        // Character.isDigit also accepts non-ASCII Unicode digits.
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
        // The trimmed value is passed to getHouse, so the digit count matches the string being
        // cut. "12 а " becomes "12 а", getHouse returns "12", the rest " а" is cut off and then
        // trimmed to "а".
        return value.substring( getHouse( value ).length() ).trim();
    }

    /**
     * Город, район, улица или квартал записан прямым SQL: справочник получает новую версию.
     */
    public static void onUpdateAddressCity( Setup setup, int id )
    {
        // The whole City directory is marked modified, whatever id changed.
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

    /**
     * Адрес дома houseId из справочника с квартирой, комнатой, подъездом, этажом и комментарием;
     * для неизвестного дома - только эти поля.
     */
    public static AddressStruct getAddressStruct( Connection con, int houseId, String flat, String room, Integer pod, Integer floor, String comment )
        throws BGException
    {
        AddressStruct result = new AddressStruct();
        // HouseDao is closed by try-with-resources. The connection comes from the caller.
        try( HouseDao houseDao = new HouseDao( con ) )
        {
            House house = houseDao.get( houseId );
            // For an unknown house, index, city, area, quarter, street, house and frac stay unset.
            // The per-flat fields below are filled in either case.
            if( house != null )
            {
                result.setIndex( house.getPostIndex() );
                result.setCity( house.getCityTitle() );
                result.setArea( house.getAreaTitle() );
                result.setQuarter( house.getQuarterTitle() );
                result.setStreet( house.getStreetTitle() );
                result.setHouse( String.valueOf( house.getHouse() ) );
                result.setFrac( house.getFrac() );
            }
        }
        result.setFlat( flat );
        result.setRoom( room );
        // A null, zero or negative entrance or floor becomes ""; 3 becomes "3". getAddress parses
        // these back with 0 as the fallback, so a round trip keeps the values.
        result.setPod( pod != null && pod > 0 ? String.valueOf( pod ) : "" );
        result.setFloor( floor != null && floor > 0 ? String.valueOf( floor ) : "" );
        result.setComment( comment );
        return result;
    }

    /**
     * Строка адреса в формате formatKey (addrs.format.&lt;ключ&gt;; "0" - формат по умолчанию).
     */
    public static String getAddress( DefaultServerSetup setup, AddressStruct address, String formatKey )
    {
        House house = new House();
        house.setPostIndex( address.getIndex() );
        house.setCityTitle( address.getCity() );
        house.setAreaTitle( address.getArea() );
        house.setQuarterTitle( address.getQuarter() );
        house.setStreetTitle( address.getStreet() );
        // The house number and fraction are joined with no separator, each passed through
        // Utils.maskNull first. "12" and "а" give "12а".
        house.setHouseAndFrac( Utils.maskNull( address.getHouse() ) + Utils.maskNull( address.getFrac() ) );
        EntityAttrAddress attr = new EntityAttrAddress();
        attr.setFlat( address.getFlat() );
        attr.setRoom( address.getRoom() );
        // Entrance and floor are parsed from text with 0 as the fallback argument, the reverse of
        // the conversion in getAddressStruct.
        attr.setPod( Utils.parseInt( address.getPod(), 0 ) );
        attr.setFloor( Utils.parseInt( address.getFloor(), 0 ) );
        attr.setComment( address.getComment() );
        attr.setFormatKey( formatKey );
        // Formatting is done by the address module's AddressUtils, built with null. The chosen
        // format key reaches it inside attr.
        return new ru.seltevo.oss.kernel.directories.address.server.bean.AddressUtils( null ).getAddress( setup, house, attr );
    }
}
