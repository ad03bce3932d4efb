/*
 * Returns the contract_labels text of plan tpid as the values attribute of an active element.
 */
package seltevo.billing.server.tariff.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

/**
 * Метки (группы) договоров, которым предлагается план tpid: &lt;active values="1,2"/&gt;.
 */
public class ActionGetTariffContractGroups
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        String values = "";
        try( PreparedStatement ps = con.prepareStatement( "SELECT contract_labels FROM tariff_plan WHERE id=?" ) )
        {
            ps.setInt( 1, getIntParameter( "tpid", 0 ) );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    // values stays empty both for an unknown plan and for a null column, so the
                    // element is always written.
                    values = Objects.toString( rs.getString( 1 ), "" );
                }
            }
        }
        createElement( rootNode, "active" ).setAttribute( "values", values );
    }
}
