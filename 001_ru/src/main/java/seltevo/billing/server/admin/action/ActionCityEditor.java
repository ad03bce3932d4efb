/*
 * Builds the editor response for one city record: a data/param element with its id and title, the
 * extra parameters configured for the address type, and a table of the values stored for this
 * record. The mode must map to a table through getTable, or a message exception is thrown. An id
 * of zero or less leaves only an empty param element.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.server.bean.CityDao;

public class ActionCityEditor
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int cityId = getIntParameter("id", -1);
        int mode = getIntParameter("mode", -1);
        String tableId = getTable(mode);
        String addressType = getParameter("addressType", null);

        if(tableId == null)
            throw new BGMessageException("Not found table, mode=" + mode);

        Element data = createElement(rootNode, "data");
        Element param = createElement(data, "param");
        if(cityId > 0)
        {
            try(CityDao cityDao=new CityDao(con))
            {
                City city=cityDao.get(cityId);
                param.setAttribute("title", city != null ? city.getTitle() : "");
            }
            // The id attribute always echoes the requested id, even when no city was found and the
            // title is empty.
            param.setAttribute("id", String.valueOf(cityId));
            getComboBoxValue(addressType, tableId, cityId, data);
            getTableValueI(addressType, tableId, cityId, rootNode);
        }
    }
}
