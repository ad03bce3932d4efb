/*
 * Sets contract-reference parameter pid of contract cid to the contract id in value, after
 * checking the user's write permission. It then rebuilds the contract's comment, because a comment
 * pattern can include parameter values through ${param_N}.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;

/**
 * Значение параметра-договора pid договора cid - договор с кодом value.
 */
public class ActionUpdateParameterType8
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int pid = getIntParameter( "pid", 0 );
        // The permission check comes before value is validated, so an unauthorized request fails
        // with the permission message whatever it sends.
        if( !PermissionOfRoles.checkWriteContractParameter( pid, userId ) )
        {
            throw new BGMessageException( "Нет права на изменение параметра #" + pid );
        }
        int value = getIntParameter( "value", 0 );
        // A missing or unparseable value defaults to 0 and is rejected, as are negative ids.
        if( value <= 0 )
        {
            throw new BGMessageException( "Не выбран договор" );
        }
        try( ContractParameterManager manager = new ContractParameterManager( con ) )
        {
            manager.setContractRefParam( cid, pid, value, userId );
        }
        // Runs on the same connection after the parameter write, so the rebuilt comment can read
        // the new value.
        new CommentPatternManager( con ).updateContractComment( cid );
    }
}
