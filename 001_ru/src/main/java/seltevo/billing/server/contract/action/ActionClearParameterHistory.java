/*
 * Checks that the current user may write parameter pid, then clears that parameter's history for
 * the action's contract through ContractParameterManager. pt is passed as given and defaults to 0.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;

/**
 * Очистить историю параметра pid типа pt договора cid.
 */
public class ActionClearParameterHistory
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int pid = getIntParameter( "pid", 0 );
        // The permission check runs before any database work and also applies to the default pid
        // 0.
        if( !PermissionOfRoles.checkWriteContractParameter( pid, userId ) )
        {
            throw new BGMessageException( "Нет права на изменение параметра #" + pid );
        }
        // The manager is closed once the history has been cleared.
        try( ContractParameterManager manager = new ContractParameterManager( con ) )
        {
            manager.clearParameterHistory( cid, pid, getIntParameter( "pt", 0 ) );
        }
    }
}
