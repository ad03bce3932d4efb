/*
 * Builds the editor response for one area record: a data/param element with its id and title, the
 * extra parameters configured for the address type, and a table of the values stored for this
 * record. The mode must map to a table through getTable, or the request fails with a message. An
 * id of zero or less returns only an empty param element.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.server.bean.AreaDao;

public class ActionAreaEditor
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int areaId = getIntParameter("id", -1);
        int mode = getIntParameter("mode", -1);
        String tableId = getTable(mode);
        String addressType = getParameter("addressType", null);

        if(tableId == null)
            throw new BGMessageException("Not found table, mode=" + mode);

        Element data = createElement(rootNode, "data");
        Element param = createElement(data, "param");
        if(areaId > 0)
        {
            try(AreaDao areaDao=new AreaDao(con))
            {
                Area area=areaDao.get(areaId);
                // If the area is not found, the requested id is kept and the title is left empty,
                // so the editor can still open with the parameter lists.
                param.setAttribute("id", String.valueOf(area != null ? area.getId() : areaId));
                param.setAttribute("title", area != null ? area.getTitle() : "");
            }
            getComboBoxValue(addressType, tableId, areaId, data);
            getTableValueI(addressType, tableId, areaId, rootNode);
        }
    }
}
