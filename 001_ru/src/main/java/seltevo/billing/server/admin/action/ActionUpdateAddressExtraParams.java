/*
 * Writes one extra parameter of an address directory record and then puts the stored value into
 * the response. For houses the table is fixed to "address_house" and mode is not needed. For other
 * address types the table comes from getTable(mode). Both paths require key and recordId.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;

/**
 * Обновление значения дополнительного параметра. Для домов используется отдельная таблица.
 */
public class ActionUpdateAddressExtraParams
	extends ActionDirectoryBase {

	@Override
	public void doAction()
		throws SQLException, BGException {

		String key = getParameter("key", null);
		int mode = getIntParameter("mode", -1);
		int recordId = getIntParameter("recordId", -1);
		String flag = getParameter("flag", null);
		String addressType = getParameter("addressType", null);
		String tableId;

		if (!addressType.equals("house")) {
			if (key == null || mode == -1 || recordId == -1) {
				throw new BGIllegalArgumentException();
			}
			tableId = getTable(mode);
			if (tableId == null) {
				throw new BGMessageException("Table not found, mode=" + mode);
			}
		} else {
			if (key == null || recordId == -1) {
				throw new BGIllegalArgumentException();
			}
			// в этом случае используется отдельная таблица для хранения параметров
			tableId = "address_house";	
		}
		
		ParameterDao parameterDao = new ParameterDao(con);
		// When flag is "new", the key is saved with an empty value and the value request parameter
		// is ignored.
		parameterDao.updateAddressParams(tableId, recordId, key,  "new".equals(flag) ? "" : getParameter("value", null));
		
		// возвращаем обновленное значение
		getTableValueI(addressType, tableId, recordId, rootNode);
	}
}
