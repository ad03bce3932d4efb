/*
 * Admin action that lists the houses of one street. In each item, both title and house hold the
 * house number joined with its fraction. A missing or non-positive street gives an empty list.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;

/**
 * Дома улицы street: list/item@id, title, house ("12а"). Отбор по номеру дома делает клиент.
 */
public class ActionFilterHouse
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int streetId = getIntParameter( "street", -1 );
        // The list element is created before the check, so even an empty answer carries it.
        Element list = createElement( rootNode, "list" );
        if( streetId <= 0 )
        {
            return;
        }

        try( HouseDao houseDao = new HouseDao( con ) )
        {
            for( House house : houseDao.list( 0, 0, streetId, 0, 0, null, null ) )
            {
                Element item = createElement( list, "item" );
                item.setAttribute( "id", String.valueOf( house.getId() ) );
                // House 12 with fraction а gives "12а".
                item.setAttribute( "title", house.getHouse() + house.getFrac() );
                item.setAttribute( "house", house.getHouse() + house.getFrac() );
            }
        }
    }
}
