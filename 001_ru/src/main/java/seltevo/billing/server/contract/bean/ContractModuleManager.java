/*
 * Reads and writes the links between contracts and modules in contract_module, using a connection
 * supplied by the caller that the manager neither opens nor closes. Every SQLException is wrapped
 * in BGException. getContractModules builds on getContractModuleSet and keeps only the modules
 * that ModuleCache knows.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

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
     * Коды модулей договора.
     */
    public Set<Integer> getContractModuleSet( int contractId )
        throws BGException
    {
        // LinkedHashSet keeps the ascending mid order produced by ORDER BY. A contract with no
        // rows yields an empty set, not null.
        Set<Integer> result = new LinkedHashSet<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT mid FROM contract_module WHERE cid=? ORDER BY mid" ) )
        {
            ps.setInt( 1, contractId );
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
            throw new BGException( e );
        }
        return result;
    }


    /**
     * Коды модулей по кодам договоров.
     */
    public Map<Integer, Set<Integer>> getContractModuleMap()
        throws BGException
    {
        // Loads the whole table in one query. Contracts with no modules are absent from the map,
        // and the inner HashSets carry no order.
        Map<Integer, Set<Integer>> result = new HashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT cid, mid FROM contract_module" ); ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                // computeIfAbsent creates the set on the first row of each cid. Later rows for the
                // same cid add to that set, and a repeated mid is absorbed by it.
                result.computeIfAbsent( rs.getInt( 1 ), k -> new HashSet<>() ).add( rs.getInt( 2 ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * Модули договора (известные серверу), по коду.
     */
    public List<BGModule> getContractModules( int contractId )
        throws BGException
    {
        List<BGModule> result = new ArrayList<>();
        for( int moduleId : getContractModuleSet( contractId ) )
        {
            // Ids for which ModuleCache returns null are skipped, so the list can be shorter than
            // the set. For example, mids {1, 5} with only 1 cached give a single module.
            BGModule module = ModuleCache.getInstance().getModule( moduleId );
            if( module != null )
            {
                result.add( module );
            }
        }
        return result;
    }

    /**
     * Подключить модуль mid к договору cid (повторное подключение ничего не меняет).
     */
    public void addContractModule( int cid, int mid )
        throws BGException
    {
        // INSERT IGNORE is MySQL syntax that downgrades errors such as duplicate keys to warnings,
        // so such a row raises no BGException.
        try( PreparedStatement ps = con.prepareStatement( "INSERT IGNORE INTO contract_module (cid, mid) VALUES (?, ?)" ) )
        {
            ps.setInt( 1, cid );
            ps.setInt( 2, mid );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
