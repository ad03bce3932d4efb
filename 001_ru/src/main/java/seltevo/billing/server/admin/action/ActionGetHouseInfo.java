/*
 * Admin action that writes the address details of one house: one row with code, postal index,
 * city, area, quarter, street and house number, followed by the house's extra parameters. The
 * postal index falls back from the house to its street. Each parameter title comes from the setup,
 * with the parameter key as the fallback.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;

/**
 * Сведения о доме houseid: table/data/row@f0 код, f1 индекс (дома, иначе улицы), f2 город, f3 район,
 * f4 квартал, f5 улица, f6 дом; extraParams/item@param_id, param_title, param_value - параметры дома.
 */
public class ActionGetHouseInfo
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int houseId = getIntParameter( "houseid", -1 );
        House house;
        String index;
        // Both DAOs are closed when this block ends. Only house and index are used after it.
        try( HouseDao houseDao = new HouseDao( con ); StreetDao streetDao = new StreetDao( con ) )
        {
            house = houseDao.get( houseId );
            if( house == null )
            {
                // An unknown id, including the default -1 for a missing parameter, stops with a
                // message before any XML is written.
                throw new BGMessageException( "Дом не найден: " + houseId );
            }
            // A blank house index falls back to the street's index. If both are missing, f1 is
            // empty.
            index = Utils.notBlankString( house.getPostIndex() ) ? house.getPostIndex() : streetDao.getPostIndex( house.getStreetId() );
        }

        Element row = createElement( createElement( createElement( rootNode, "table" ), "data" ), "row" );
        row.setAttribute( "f0", String.valueOf( house.getId() ) );
        row.setAttribute( "f1", index != null ? index : "" );
        // text turns null titles into empty strings.
        row.setAttribute( "f2", text( house.getCityTitle() ) );
        row.setAttribute( "f3", text( house.getAreaTitle() ) );
        row.setAttribute( "f4", text( house.getQuarterTitle() ) );
        row.setAttribute( "f5", text( house.getStreetTitle() ) );
        row.setAttribute( "f6", house.getHouse() + house.getFrac() );

        Element extraParams = createElement( rootNode, "extraParams" );
        // Keys are parameter keys as strings, read from the address_house parameters of this
        // house.
        Map<String, String> values = new ParameterDao( con ).getAddressParams( "address_house", houseId );
        for( Map.Entry<String, String> value : values.entrySet() )
        {
            Element item = createElement( extraParams, "item" );
            item.setAttribute( "param_id", value.getKey() );
            // The key floors, for example, looks up address.house.floors.title and falls back to
            // floors when that setting is missing.
            item.setAttribute( "param_title", setup.get( "address.house." + value.getKey() + ".title", value.getKey() ) );
            item.setAttribute( "param_value", value.getValue() );
        }
    }

    private static String text( String value )
    {
        return value != null ? value : "";
    }
}
