/*
 * Shared base for the address directory actions: it maps a numeric mode to a database table name
 * and renders configured extra parameters into the response XML. Extra parameters are described by
 * setup keys: address.<type> lists the parameter ids, and address.<type>.<id>.title and
 * address.<type>.<id>.type describe each one. getComboBoxValue lists every configured parameter.
 * getTableValueI lists only those parameters that have a stored value for the given record.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;

public abstract class ActionDirectoryBase
    extends ActionBase
{
    /**
     * Modes 1 and 9 share one table. Any unmapped mode, such as 2, 3 or 4, returns null, which the
     * callers treat as an error or an empty result. For example, mode 6 gives address_area.
     */
    protected String getTable(int mode)
    {
        String table = null;

        switch(mode)
        {
            case 0:
                table = "contract_charge_types";
                break;
            case 1:
            case 9:
                table = "contract_payment_types";
                break;
            case 5:
                table = "address_city";
                break;
            case 6:
                table = "address_area";
                break;
            case 7:
                table = "address_street";
                break;
            case 8:
                table = "address_quarter";
                break;
            case 11:
                table = "contract_parameter_type_4_directory";
                break;
            case 15:
                table = "script";
                break;
            case 17:
                table = "contract_comment_patterns";
                break;
            case 20:
                table="address_country";
                break;

            default:
                table = null;
                break;
        }

        return table;
    }

    protected void getComboBoxValue(String addressType, String tableId, int recordId, Element data)
    {
        // For example, addressType street reads the id list from address.street and each title
        // from address.street.<id>.title.
        addressType = "address." + addressType;

        List<String> ids = Utils.toList(setup.get(addressType, null));
        Element params = createElement(data, "params");

        for(String id : ids)
        {
            Element item = createElement(params, "item");
            String titleParam = setup.get(addressType + "." + id + ".title", null);

            item.setAttribute("id", id);
            item.setAttribute("title", titleParam);
        }
    }

    protected void getTableValueI(String addressType, String tableId, int recordId, Element rootNode)
    {
        addressType = "address." + addressType;
        // Rows follow the order of ids in setup, and values stored under ids that are not in that
        // list are not shown.
        List<String> ids = Utils.toList(setup.get(addressType, null));
        Map<String, String> values = new ParameterDao(con).getAddressParams(tableId, recordId);

        Element tableEl = createElement(rootNode, "table");
        Element dataEl = createElement(tableEl, "data");

        for(String id : ids)
        {
            // A parameter with no stored value for this record gets no row.
            if (values.get(id) != null) {
                Element row = createElement(dataEl, "row");
                row.setAttribute("id", id);
                row.setAttribute("title", setup.get(addressType + "." + id + ".title", null));
                row.setAttribute("value", values.get(id));
                row.setAttribute("type", setup.get(addressType + "." + id + ".type", null));
            }
        }
    }
}
