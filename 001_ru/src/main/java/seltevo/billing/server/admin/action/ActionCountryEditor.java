/*
 * Builds the editor response for one country record: a data/param element with its id and title,
 * the extra parameters configured for the address type, and the values stored for this record. The
 * mode must resolve through getTable, or a message exception is thrown. A non-positive id returns
 * only an empty param element.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.server.bean.CountryDao;

public class ActionCountryEditor
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int countryId = getIntParameter("id", -1);
        int mode = getIntParameter("mode", -1);
        String tableId = getTable(mode);
        String addressType = getParameter("addressType", null);

        if(tableId == null)
            throw new BGMessageException("Not found table, mode=" + mode);

        Element data = createElement(rootNode, "data");
        Element param = createElement(data, "param");
        if(countryId > 0)
        {
            try(CountryDao countryDao=new CountryDao(con))
            {
                Country country=countryDao.get(countryId);
                // A missing country gives an empty title, and the id below is still the requested
                // one.
                param.setAttribute("title", country != null ? country.getTitle() : "");
            }
            param.setAttribute("id", String.valueOf(countryId));
            getComboBoxValue(addressType, tableId, countryId, data);
            getTableValueI(addressType, tableId, countryId, rootNode);
        }
    }
}
