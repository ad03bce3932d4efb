/*
 * Deletes one extra parameter, identified by key, from a record of an address directory table,
 * then returns the parameter values that remain for that record. Houses always use the
 * address_house table and need no mode. Every other type needs key, mode and recordId, and its
 * mode is resolved to a table through getTable.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;

/**
 * Удаление дополнительного параметра у записи адресного справочника.
 */
public class ActionDeleteAddressExtraParams
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        String key = getParameter("key", null);
        int mode = getIntParameter("mode", -1);
        String recordId = getParameter("recordId", null);
        String addressType = getParameter("addressType", null);

        String tableId;
        // addressType is required, because it is compared before any of the other parameters are
        // checked.
        if (!addressType.equals("house")) {
			if (key == null || mode == -1 || recordId == null) {
				throw new BGIllegalArgumentException();
			}
			tableId = getTable(mode);
			if (tableId == null) {
				throw new BGMessageException("Table not found, mode=" + mode);
			}
		} else {
			if (key == null || recordId == null) {
				throw new BGIllegalArgumentException();
			}
			tableId = "address_house";
		}

		new ParameterDao(con).deleteExctraAddressParams(tableId, recordId, key);
		
		// recordId is parsed as an integer only here, after the delete has run, to reload the
		// remaining values into the response.
		getTableValueI(addressType, tableId, Integer.valueOf(recordId), rootNode);
	}
}
