package ru.seltevo.bgbilling.kernel.contract.label.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Метки договоров (таблица contract_label_link) на соединении вызывающего.
 */
public class ContractLabelManager
{
    private final Connection con;

    public ContractLabelManager( Connection con )
    {
        this.con = con;
    }

    public List<Integer> getContractLabelIds( int contractId )
        throws BGException
    {
        List<Integer> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT label_id FROM contract_label_link WHERE contract_id=? ORDER BY label_id" ) )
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
     * Договоры, у которых есть метки: код договора - коды его меток.
     */
    public Map<Integer, List<Integer>> getContractListWithLabels()
        throws BGException
    {
        Map<Integer, List<Integer>> result = new HashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT contract_id, label_id FROM contract_label_link ORDER BY contract_id, label_id" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.computeIfAbsent( rs.getInt( 1 ), k -> new ArrayList<>() ).add( rs.getInt( 2 ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }
}
