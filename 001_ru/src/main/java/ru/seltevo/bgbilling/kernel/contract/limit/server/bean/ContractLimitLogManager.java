/*
 * Adds and deletes contract limit journal rows through the caller's connection. close does
 * nothing, so using this class in try-with-resources leaves that connection open.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;

/**
 * Журнал изменений лимита договора (contract_limit_log).
 */
public class ContractLimitLogManager
    implements AutoCloseable
{
    private final Connection con;

    public ContractLimitLogManager( Connection con )
    {
        this.con = con;
    }

    public void addContractLimitLog( ContractLimitLog log )
        throws BGException
    {
        // The time comes from the database clock through NOW(), not from the log object. A null
        // comment is stored as an empty string.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_limit_log SET cid=?, dt=NOW(), uid=?, value=?, comment=?, days=?" ) )
        {
            ps.setInt( 1, log.getContractId() );
            ps.setInt( 2, log.getUserId() );
            ps.setBigDecimal( 3, log.getLimitValue() );
            ps.setString( 4, log.getComment() != null ? log.getComment() : "" );
            ps.setInt( 5, log.getDays() );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Удалить записи журнала договора, сделанные пользователем userId (-1 - абонентом).
     */
    public void deleteContractLimitLog( int contractId, int userId )
        throws BGException
    {
        // Removes every matching row at once. If none match, nothing changes and no error is
        // raised.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_limit_log WHERE cid=? AND uid=?" ) )
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, userId );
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
}
