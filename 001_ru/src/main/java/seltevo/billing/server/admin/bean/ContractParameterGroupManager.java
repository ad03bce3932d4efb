/*
 * Reads the parameter ids of one contract parameter group from contract_parameter_group, using the
 * connection supplied by the caller.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Группы параметров договоров (таблица contract_parameter_group).
 */
public class ContractParameterGroupManager
{
    private final Connection con;

    public ContractParameterGroupManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Коды параметров группы.
     */
    public Set<Integer> getParameterSetInGroup( int groupId )
        throws BGException
    {
        // LinkedHashSet keeps the order the rows arrive in and drops repeated pids. An unknown
        // group gives an empty set.
        Set<Integer> result = new LinkedHashSet<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT pid FROM contract_parameter_group WHERE gid=?" ) )
        {
            ps.setInt( 1, groupId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( rs.getInt( 1 ) );
                }
            }
        }
        catch( SQLException e )
        {
            // SQL errors are rethrown wrapped in BGException.
            throw new BGException( e );
        }
        return result;
    }
}
