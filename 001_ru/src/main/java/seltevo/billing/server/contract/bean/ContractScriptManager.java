/*
 * Stores a contract's script binding for a period in contract_script, using the caller's
 * connection and wrapping SQLException in BGException.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.common.TimeUtils;

/**
 * Скрипты поведения договора на периоды (contract_script).
 */
public class ContractScriptManager
{
    private final Connection con;

    public ContractScriptManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Подключить скрипт к договору на период.
     */
    public void updateContractScript( ContractScript script )
        throws BGException
    {
        // Each call adds a new row. No existing row for the contract or period is read or changed
        // here.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_script SET cid=?, script_id=?, date1=?, date2=?" ) )
        {
            ps.setInt( 1, script.getContractId() );
            ps.setInt( 2, script.getScriptId() );
            // Both period dates are converted from java.util.Date to java.sql.Date for the date1
            // and date2 columns.
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( script.getPeriod().getDateFrom() ) );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( script.getPeriod().getDateTo() ) );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
