/*
 * Answers a house search in the address directory. The action checks the mode and reads the filter
 * id that matches the submode. It runs one paged HouseDao search, then adds one data/row per found
 * house with its street, quarter or area, and that item's city and country. All DAOs share the
 * action's connection and are closed before the page attributes are written onto table.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.CityItem;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.server.bean.AreaDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CityDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CountryDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.QuarterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;

/**
 * Поиск домов справочника адресов (mode=house) по улице (submode 0), кварталу (1) или району (2)
 * и строке дома searchHouse, постранично: table@pageIndex,pageSize,recordCount с data/row.
 */
public class ActionSearchAddressDirectory
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        String mode = getParameter( "mode", "" );
        // Only mode "house" is served; a missing mode becomes "" and is rejected with a message.
        if( !"house".equals( mode ) )
        {
            throw new BGMessageException( "Неизвестный режим поиска: " + mode );
        }

        int submode = getIntParameter( "submode", 0 );
        // Only the id that matches submode is read, and the other two stay -1. For example,
        // submode=1&quarterId=7 searches with area -1, quarter 7, street -1. A submode other than
        // 0, 1 or 2 leaves all three at -1.
        int streetId = submode == 0 ? getIntParameter( "streetId", -1 ) : -1;
        int quarterId = submode == 1 ? getIntParameter( "quarterId", -1 ) : -1;
        int areaId = submode == 2 ? getIntParameter( "areaId", -1 ) : -1;

        // pageIndex defaults to 1 and pageSize to 25.
        Page page = new Page( getIntParameter( "pageIndex", 1 ), getIntParameter( "pageSize", 25 ) );
        SearchResult<House> result = new SearchResult<>( null, page );

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        try( HouseDao houseDao = new HouseDao( con );
             StreetDao streetDao = new StreetDao( con );
             QuarterDao quarterDao = new QuarterDao( con );
             AreaDao areaDao = new AreaDao( con );
             CityDao cityDao = new CityDao( con );
             CountryDao countryDao = new CountryDao( con ) )
        {
            // searchHouse defaults to "" and is passed to the DAO unchanged.
            houseDao.searchHouseList( result, areaId, quarterId, streetId, getParameter( "searchHouse", "" ) );

            // Street, quarter or area lookups are cached per id within this request. For example,
            // ten houses on street 5 cost a single streetDao.get.
            Map<Integer, CityItem> items = new HashMap<>();
            for( House house : result.getList() )
            {
                int itemId = submode == 1 ? house.getQuarterId() : submode == 2 ? house.getAreaId() : house.getStreetId();
                CityItem item = items.get( itemId );
                // The containsKey test also caches a null lookup result, so a missing item id is
                // not fetched again for each of its houses.
                if( item == null && !items.containsKey( itemId ) )
                {
                    item = submode == 1 ? quarterDao.get( itemId ) : submode == 2 ? areaDao.get( itemId ) : streetDao.get( itemId );
                    items.put( itemId, item );
                }
                // City and country are not cached and are fetched again for every row.
                City city = item != null ? cityDao.get( item.getCity().getId() ) : null;
                Country country = city != null ? countryDao.get( city.getCountryId() ) : null;

                Element row = createElement( data, "row" );
                row.setAttribute( "id", String.valueOf( house.getId() ) );
                // The house number and fraction are joined without a separator, for example "12" +
                // "А" gives "12А".
                row.setAttribute( "house", house.getHouse() + house.getFrac() );
                row.setAttribute( "comment", house.getComment() != null ? house.getComment() : "" );
                row.setAttribute( "item_id", String.valueOf( itemId ) );
                row.setAttribute( "item_title", item != null ? item.getTitle() : "" );
                // When city or country is missing, the row gets id 0 and an empty title.
                row.setAttribute( "city_id", String.valueOf( city != null ? city.getId() : 0 ) );
                row.setAttribute( "city_title", city != null ? city.getTitle() : "" );
                row.setAttribute( "country_id", String.valueOf( country != null ? country.getId() : 0 ) );
                row.setAttribute( "country_title", country != null ? country.getTitle() : "" );
            }
        }

        table.setAttribute( "pageIndex", String.valueOf( page.getPageIndex() ) );
        table.setAttribute( "pageSize", String.valueOf( page.getPageSize() ) );
        table.setAttribute( "recordCount", String.valueOf( page.getRecordCount() ) );
    }
}
