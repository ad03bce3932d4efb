/*
 * Sets the parameter group of contract cid from request parameter pgid through ContractDao, by
 * loading the contract, changing that one field and writing it back; an unknown contract raises an
 * error.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;

/**
 * Группа параметров договора cid - pgid (0 - без группы).
 */
public class ActionSetGrContract
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        try( ContractDao contractDao = new ContractDao( con, userId ) )
        {
            Contract contract = contractDao.get( cid );
            if( contract == null )
            {
                throw new BGException( "Договор не найден: " + cid );
            }
            // Math.max clamps negative input, so pgid=-5 stores 0, the same as a missing or
            // unparseable pgid.
            contract.setParamGroupId( Math.max( 0, getIntParameter( "pgid", 0 ) ) );
            contractDao.update( contract );
        }
    }
}
