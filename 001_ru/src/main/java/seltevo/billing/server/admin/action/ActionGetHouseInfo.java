package seltevo.billing.server.admin.action;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import seltevo.billing.server.admin.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;

/**
 * Дом houseid справочника адресов: table/data/row (f0 - код, f1 - индекс, f2 - город, f3 - район, f4 - квартал, f5 - улица, f6 - дом с дробью)
 * и его дополнительные параметры extraParams/item (param_id, param_title, param_value).
 */
public class ActionGetHouseInfo
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int houseId = getIntParameter( "houseid", 0 );
        House house = new HouseDao( con ).get( houseId );
        if( house == null )
        {
            throw new BGException( "Дом не найден: " + houseId );
        }

        Element row = createElement( createElement( createElement( rootNode, "table" ), "data" ), "row" );
        row.setAttribute( "f0", String.valueOf( house.getId() ) );
        row.setAttribute( "f1", value( house.getPostIndex() ) );
        row.setAttribute( "f2", value( house.getCityTitle() ) );
        row.setAttribute( "f3", value( house.getAreaTitle() ) );
        row.setAttribute( "f4", value( house.getQuarterTitle() ) );
        row.setAttribute( "f5", value( house.getStreetTitle() ) );
        row.setAttribute( "f6", house.getHouse() + value( house.getFrac() ) );

        Element extraParams = createElement( rootNode, "extraParams" );
        for( Map.Entry<String, String> param : new ParameterDao( con ).getAddressParams( "address_house", houseId ).entrySet() )
        {
            Element item = createElement( extraParams, "item" );
            item.setAttribute( "param_id", param.getKey() );
            item.setAttribute( "param_title", param.getKey() );
            item.setAttribute( "param_value", value( param.getValue() ) );
        }
    }

    private static String value( String value )
    {
        return value != null ? value : "";
    }
}
