/*
 * Replaces all service-person assignments of contract cid under parameter pid. After a permission
 * check it deletes the existing rows, then inserts one row for each valid address=person pair in
 * value. If the parameter keeps history, it also writes a log row with the resulting value as read
 * back through ContractParameterManager. The log step must stay after the inserts so that it
 * records the new state.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.common.Utils;

/**
 * Обслуживающие лица адресов договора cid по параметру pid: value - "адресный параметр=лицо;..." (лицо 0 - не назначено).
 */
public class ActionUpdateServiceInfo
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int pid = getIntParameter( "pid", 0 );
        if( !PermissionOfRoles.checkWriteContractParameter( pid, userId ) )
        {
            throw new BGMessageException( "Нет права на изменение параметра #" + pid );
        }

        // Deleting first makes each save a full replacement: any address left out of value, or
        // sent with person 0, ends up unassigned.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_parameter_type_4 WHERE cid=? AND pid=?" ) )
        {
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );
            ps.executeUpdate();
        }
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameter_type_4 SET cid=?, pid=?, val1=?, val2=?" ) )
        {
            // cid and pid are bound once; only val1 and val2 change from row to row on the reused
            // statement.
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );
            // For example, "12=3;15=0;x=4" inserts only (12, 3). Address 15 is skipped because its
            // person is 0, and "x" parses to address 0 and is skipped too.
            for( String pair : Utils.toList( getParameter( "value" ), ";" ) )
            {
                String[] parts = pair.split( "=" );
                int addressPid = Utils.parseInt( parts[0], 0 );
                int serviceId = parts.length > 1 ? Utils.parseInt( parts[1], 0 ) : 0;
                // Both ids must be positive, which is how person 0 comes to mean "not assigned".
                if( addressPid > 0 && serviceId > 0 )
                {
                    ps.setInt( 3, addressPid );
                    ps.setInt( 4, serviceId );
                    ps.executeUpdate();
                }
            }
        }

        try( ContractParameterManager manager = new ContractParameterManager( con ) )
        {
            // A log row is written only when the parameter's preference has history enabled.
            if( manager.getParamPref( pid ).isHistory() )
            {
                try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameter_type_4_log SET cid=?, pid=?, val=?, dt_change=NOW(), user_id=?" ) )
                {
                    ps.setInt( 1, cid );
                    ps.setInt( 2, pid );
                    // The value is read back after the inserts, so the log stores the assignment
                    // text exactly as the manager formats it.
                    ps.setString( 3, manager.getValuesForPids( Set.of( pid ), cid ).get( pid ) );
                    ps.setInt( 4, userId );
                    ps.executeUpdate();
                }
            }
        }
    }
}
