/*
 * Writes every contract parameter the user may read, except separators, with its value for
 * contract cid. Definitions are fetched with a null filter, and values are loaded in one call for
 * the collected id set. Unlike ActionContractParameters, items carry id rather than pid and have
 * no type attribute.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;

/**
 * Параметры договора cid, которые пользователь может читать, со значениями: list/item (id, title, value).
 */
public class ActionGetContractParameterList
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element list = createElement( rootNode, "list" );
        try( ContractParameterPrefDao prefDao = new ContractParameterPrefDao( con );
             ContractParameterManager manager = new ContractParameterManager( con ) )
        {
            // This is the same null filter ActionContractParameters uses with all=1.
            List<ContractParameterPref> prefs = prefDao.getContractParameterPrefList( null );
            Set<Integer> pids = new HashSet<>();
            // Separator ids are collected and their values loaded too, even though they are never
            // written.
            prefs.forEach( pref -> pids.add( pref.getId() ) );
            Map<Integer, String> values = manager.getValuesForPids( pids, cid );
            for( ContractParameterPref pref : prefs )
            {
                // Separators are skipped before the permission check, by comparing the type to the
                // constant by reference.
                if( pref.getType() == ContractParameterPrefType.TYPE_SEPARATOR || !PermissionOfRoles.checkReadContractParameter( pref.getId(), userId ) )
                {
                    continue;
                }
                Element item = createElement( list, "item" );
                item.setAttribute( "id", String.valueOf( pref.getId() ) );
                item.setAttribute( "title", pref.getTitle() );
                // A missing value is written as an empty string.
                item.setAttribute( "value", values.getOrDefault( pref.getId(), "" ) );
            }
        }
    }
}
