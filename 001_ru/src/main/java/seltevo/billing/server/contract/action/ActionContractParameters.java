/*
 * Builds the parameter view of contract cid. It loads the contract with the user's rights and
 * writes its group id, plus the group list when list=1. It then chooses the parameter definitions
 * (all of them, or only the contract group's members), loads their values for the contract in one
 * call, and writes each one the user may read.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;

/**
 * Параметры договора cid, которые пользователь может читать: все (all=1 или у договора нет группы) или группы договора; с list=1 - и список групп.
 * Ответ: condel (pgid - группа договора), groups/item (id, title), parameters/item (pid, pt - тип, title, value).
 */
public class ActionContractParameters
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Contract contract;
        // The DAO is closed right away; only the loaded contract is used after this.
        try( ContractDao contractDao = new ContractDao( con, userId ) )
        {
            contract = contractDao.get( cid );
        }
        if( contract == null )
        {
            // A missing contract raises BGException rather than a message exception.
            throw new BGException( "Договор не найден: " + cid );
        }

        createElement( rootNode, "condel" ).setAttribute( "pgid", String.valueOf( contract.getParamGroupId() ) );

        if( "1".equals( getParameter( "list" ) ) )
        {
            Element groups = createElement( rootNode, "groups" );
            // The first item, with id 0 and "-- нет --", stands for "no group" and comes before
            // the groups from the database.
            Element none = createElement( groups, "item" );
            none.setAttribute( "id", "0" );
            none.setAttribute( "title", "-- нет --" );
            try( ContractParameterGroupNameDao groupDao = new ContractParameterGroupNameDao( con ) )
            {
                for( ContractParameterGroupName group : groupDao.list() )
                {
                    Element item = createElement( groups, "item" );
                    item.setAttribute( "id", String.valueOf( group.getId() ) );
                    item.setAttribute( "title", group.getTitle() );
                }
            }
        }

        // This stays null when all=1 or the contract group id is 0 or less. A group with no
        // members gives an empty set instead of null.
        Set<Integer> groupPids = null;
        if( !"1".equals( getParameter( "all" ) ) && contract.getParamGroupId() > 0 )
        {
            groupPids = new HashSet<>();
            // This is the same query as ContractParameterGroupManager.getParameterSetInGroup.
            try( PreparedStatement ps = con.prepareStatement( "SELECT pid FROM contract_parameter_group WHERE gid=?" ) )
            {
                ps.setInt( 1, contract.getParamGroupId() );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        groupPids.add( rs.getInt( 1 ) );
                    }
                }
            }
        }

        Element parameters = createElement( rootNode, "parameters" );
        try( ContractParameterPrefDao prefDao = new ContractParameterPrefDao( con );
             ContractParameterManager parameterManager = new ContractParameterManager( con ) )
        {
            // This is the same null filter that ActionGetContractParameterList passes for its full
            // list.
            List<ContractParameterPref> prefs = prefDao.getContractParameterPrefList( groupPids );
            // Collecting the ids lets all values be loaded in one call. Values for parameters the
            // user may not read are loaded too but never written.
            Set<Integer> pids = new HashSet<>();
            for( ContractParameterPref pref : prefs )
            {
                pids.add( pref.getId() );
            }
            Map<Integer, String> values = parameterManager.getValuesForPids( pids, cid );
            for( ContractParameterPref pref : prefs )
            {
                // Read permission is checked per parameter; a parameter that fails produces no
                // item at all.
                if( !PermissionOfRoles.checkReadContractParameter( pref.getId(), userId ) )
                {
                    continue;
                }
                Element item = createElement( parameters, "item" );
                item.setAttribute( "pid", String.valueOf( pref.getId() ) );
                item.setAttribute( "pt", String.valueOf( pref.getType().getId() ) );
                item.setAttribute( "title", pref.getTitle() );
                // A parameter with no value for this contract is written as "".
                item.setAttribute( "value", values.getOrDefault( pref.getId(), "" ) );
            }
        }
    }
}
