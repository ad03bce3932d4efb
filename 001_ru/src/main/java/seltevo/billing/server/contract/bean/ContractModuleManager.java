package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Модули договоров (contract_module).
 */
public class ContractModuleManager
{
    private final Connection con;

    public ContractModuleManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Коды модулей по кодам договоров.
     */
    public Map<Integer, Set<Integer>> getContractModuleMap()
        throws BGException
    {
        Map<Integer, Set<Integer>> result = new HashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT cid, mid FROM contract_module" ); ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.computeIfAbsent( rs.getInt( 1 ), k -> new HashSet<>() ).add( rs.getInt( 2 ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }
}
