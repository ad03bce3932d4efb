/*
 * Stores and reads the single tariff group assigned to a contract in contract_tariff_group, keyed
 * by contract id.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;

/**
 * Группа тарифов договоров (contract_tariff_group: договор - группа).
 */
public class ContractTariffGroupDao
    implements AutoCloseable
{
    private final Connection con;

    public ContractTariffGroupDao( Connection con )
    {
        this.con = con;
    }

    public void update( ContractTariffGroup group )
        throws BGException
    {
        // REPLACE inserts the row, or first removes a row that clashes with it on a unique key, so
        // the same call serves both for setting and for changing a group.
        try( PreparedStatement ps = con.prepareStatement( "REPLACE INTO contract_tariff_group SET cid=?, tgid=?" ) )
        {
            ps.setInt( 1, group.getContractId() );
            ps.setInt( 2, group.getTariffGroupId() );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public void close()
    {
    }

    /**
     * Группа тарифов договора; null - не задана.
     */
    public ContractTariffGroup get( int contractId )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT tgid FROM contract_tariff_group WHERE cid=?" ) )
        {
            ps.setInt( 1, contractId );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Only the first row is read, and no row gives null; the built group takes the
                // requested contract id rather than one read back.
                return rs.next() ? ContractTariffGroup.builder().setContractId( contractId ).setTariffGroupId( rs.getInt( 1 ) ).build() : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
