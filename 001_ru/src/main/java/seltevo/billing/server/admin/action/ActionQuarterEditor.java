/*
 * Builds the editor response for one quarter record: a data/param element with its id and title,
 * the extra parameters configured for the address type, and the values stored for this record. The
 * mode must resolve to a table through getTable, or a message exception is thrown. A non-positive
 * id leaves only an empty param element.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.server.bean.QuarterDao;

public class ActionQuarterEditor
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int quarterId = getIntParameter("id", -1);
        int mode = getIntParameter("mode", -1);
        String addressType = getParameter("addressType", null);
        String tableId = getTable(mode);

        if(tableId == null)
            throw new BGMessageException("Not found table, mode=" + mode);

        Element data = createElement(rootNode, "data");
        Element param = createElement(data, "param");

        if(quarterId > 0)
        {
        	try (QuarterDao quarterDao = new QuarterDao(con)) {
        		Quarter quarter = quarterDao.get(quarterId);
        		 // If the quarter is not found, the requested id is kept and the title is empty,
        		 // so the parameter lists below are still produced.
        		 param.setAttribute("id", String.valueOf(quarter != null ? quarter.getId() : quarterId));
        		 param.setAttribute("title", quarter != null ? quarter.getTitle() : "");
        	}

            getComboBoxValue(addressType, tableId, quarterId, data);
            getTableValueI(addressType, tableId, quarterId, rootNode);
        }
    }
}
