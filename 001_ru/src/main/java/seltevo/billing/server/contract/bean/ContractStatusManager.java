package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;

/**
 * Смена статуса договора: период статуса, запись в журнал статусов и, если период идёт сегодня, текущий статус договора.
 */
public class ContractStatusManager
{
    private final Connection con;

    public ContractStatusManager( Connection con )
    {
        this.con = con;
    }

    /**
     * @param processEvent - оповещать ли модули о смене статуса
     */
    public void changeStatus( ContractStatus status, int userId, boolean processEvent )
        throws BGException
    {
        try
        {
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_status SET cid=?, date1=?, date2=?, status=?, comment=?" ) )
            {
                ps.setInt( 1, status.getContractId() );
                ps.setDate( 2, TimeUtils.convertDateToSqlDate( status.getDateFrom() ) );
                ps.setDate( 3, TimeUtils.convertDateToSqlDate( status.getDateTo() ) );
                ps.setInt( 4, status.getStatus() );
                ps.setString( 5, status.getComment() );
                ps.executeUpdate();
            }
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_status_log SET cid=?, uid=?, date=NOW(), status=?, comment=?, date1=?, date2=?" ) )
            {
                ps.setInt( 1, status.getContractId() );
                ps.setInt( 2, userId );
                ps.setInt( 3, status.getStatus() );
                ps.setString( 4, status.getComment() );
                ps.setDate( 5, TimeUtils.convertDateToSqlDate( status.getDateFrom() ) );
                ps.setDate( 6, TimeUtils.convertDateToSqlDate( status.getDateTo() ) );
                ps.executeUpdate();
            }
            if( TimeUtils.dateInRange( new Date(), status.getDateFrom(), status.getDateTo() ) )
            {
                try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET status=?, status_date=? WHERE id=?" ) )
                {
                    ps.setInt( 1, status.getStatus() );
                    ps.setDate( 2, TimeUtils.convertDateToSqlDate( status.getDateFrom() ) );
                    ps.setInt( 3, status.getContractId() );
                    ps.executeUpdate();
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
