/*
 * Builds the editor response for one street record: a data/param element with its id and title,
 * the extra parameters configured for the address type, and the values stored for this record. The
 * mode must resolve to a table through getTable, or a message exception is thrown. A non-positive
 * id returns only an empty param element.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;

public class ActionStreetEditor
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int streetId = getIntParameter("id", -1);
        int mode = getIntParameter("mode", -1);
        String addressType = getParameter("addressType", null);
        String tableId = getTable(mode);

        if(tableId == null)
            throw new BGMessageException("Not found table, mode=" + mode);

        Element data = createElement(rootNode, "data");
        Element param = createElement(data, "param");

        if(streetId > 0)
        {
        	try (StreetDao streetDao = new StreetDao(con)) {
        		Street street = streetDao.get(streetId);
        		
        		// A missing street keeps the requested id and gets an empty title, so the editor
        		// still receives both parameter lists.
        		param.setAttribute("id", String.valueOf(street != null ? street.getId() : streetId));
        		param.setAttribute("title", street != null ? street.getTitle() : "");
        	}

            getComboBoxValue(addressType, tableId, streetId, data);
            getTableValueI(addressType, tableId, streetId, rootNode);
        }
    }
}
