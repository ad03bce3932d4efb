/*
 * Reads and writes contract-to-label links on a connection owned by the caller. It keeps the group
 * labels in step with the contract's 64-bit gr mask, in both directions. syncLabelAndGroupContract
 * rebuilds the group-label links from gr, while setContractLabelIds rewrites all links and then
 * derives gr from them. No method commits or closes the connection, so each multi-statement change
 * is atomic only if the caller wraps it in a transaction.
 */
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
 * Метки договоров (таблица contract_label_link) на соединении вызывающего. Метки с кодами 2..65 - это группы договора: бит (код - 2) в contract.gr.
 */
public class ContractLabelManager
{
    /**
     * Exclusive upper bound for group label ids. Ids 2..65 are 64 ids, one per bit of a long, with
     * bit = id - 2.
     */
    private static final int GROUP_LABEL_MAX = 66;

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
                // Rows arrive sorted by contract and then label, so each list is in ascending
                // label order. Contracts without links get no entry.
                result.computeIfAbsent( rs.getInt( 1 ), k -> new ArrayList<>() ).add( rs.getInt( 2 ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * Метки-группы договора - по битам contract.gr.
     */
    public void syncLabelAndGroupContract( int contractId )
        throws BGException
    {
        try
        {
            // Stays 0 when the contract row is missing, so the steps below then only remove its
            // group labels.
            long groups = 0;
            try( PreparedStatement ps = con.prepareStatement( "SELECT gr FROM contract WHERE id=?" ) )
            {
                ps.setInt( 1, contractId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    if( rs.next() )
                    {
                        groups = rs.getLong( 1 );
                    }
                }
            }
            // Old group links are deleted first, so groups cleared in gr disappear. Labels below
            // 2, or from 66 up, are untouched.
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_label_link WHERE contract_id=? AND label_id>=2 AND label_id<?" ) )
            {
                ps.setInt( 1, contractId );
                ps.setInt( 2, GROUP_LABEL_MAX );
                ps.executeUpdate();
            }
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_label_link SET contract_id=?, label_id=?" ) )
            {
                ps.setInt( 1, contractId );
                for( int bit = 0; bit < 64; bit++ )
                {
                    // Each set bit gives label bit + 2. For example, gr = 5 has bits 0 and 2,
                    // which give labels 2 and 4.
                    if( (groups & (1L << bit)) != 0 )
                    {
                        ps.setInt( 2, bit + 2 );
                        ps.executeUpdate();
                    }
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Метки договора - ровно эти; группы договора - по меткам-группам.
     */
    public void setContractLabelIds( int contractId, List<Integer> labelIds )
        throws BGException
    {
        try
        {
            // Every existing link is removed first, so labelIds replaces them completely. labelIds
            // must not be null.
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_label_link WHERE contract_id=?" ) )
            {
                ps.setInt( 1, contractId );
                ps.executeUpdate();
            }
            long groups = 0;
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_label_link SET contract_id=?, label_id=?" ) )
            {
                ps.setInt( 1, contractId );
                for( int labelId : labelIds )
                {
                    ps.setInt( 2, labelId );
                    ps.executeUpdate();
                    // Only ids 2..65 set bits: labels 3 and 10 give 1<<1 | 1<<8 = 258. Labels
                    // outside that range are still linked but add no bit.
                    if( labelId >= 2 && labelId < GROUP_LABEL_MAX )
                    {
                        groups |= 1L << (labelId - 2);
                    }
                }
            }
            // gr is overwritten, so an empty list clears every group as well as every label.
            try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET gr=? WHERE id=?" ) )
            {
                ps.setLong( 1, groups );
                ps.setInt( 2, contractId );
                ps.executeUpdate();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
