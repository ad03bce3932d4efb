/*
 * Stores the flag value of parameter pid for contract cid by passing an EntityAttrBoolean to
 * ContractService.contractParameterUpdate, which is obtained from ServerContext.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;

/**
 * Значение флага параметра pid договора cid - value, через ContractService.contractParameterUpdate.
 */
public class ActionUpdateParameterType5
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int pid = getIntParameter( "pid", 0 );
        // Only the exact string "1" gives true; "true", "yes" or a missing value all store false.
        ServerContext.get().getService( ContractService.class, 0 ).contractParameterUpdate( cid, new EntityAttrBoolean( cid, pid, "1".equals( getParameter( "value" ) ) ) );
    }
}
