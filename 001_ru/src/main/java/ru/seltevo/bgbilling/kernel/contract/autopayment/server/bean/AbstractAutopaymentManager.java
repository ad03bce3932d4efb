/*
 * Reads and writes autopayment rows in contract_autopayment for one module, over a connection
 * supplied by the caller. getCurrentAutopayment maps the newest open row into an Autopayment.
 * updateAutopayment inserts or updates a row from such a bean and writes the new id back after an
 * insert. Subclasses supply autopaymentOff for the payment system side. The manager never closes
 * the connection it is given.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.PeriodWithTime;

/**
 * Автоплатежи договоров модуля платёжной системы (contract_autopayment: id, cid, mid, mode, summa,
 * time1, time2 - конец действия записи, token, mode_data). Отключение в самой платёжной системе -
 * за модулем (autopaymentOff).
 */
public abstract class AbstractAutopaymentManager
{
    /**
     * The caller's connection; every statement of this class runs on it, and the manager keeps no
     * other state.
     */
    protected final Connection con;
    /**
     * Written to and filtered on the mid column, so managers for different modules see separate
     * rows of the same contract.
     */
    protected final int moduleId;

    protected AbstractAutopaymentManager( Connection con, int moduleId )
    {
        this.con = con;
        this.moduleId = moduleId;
    }

    /**
     * Отключает автоплатёж в платёжной системе.
     */
    public abstract void autopaymentOff( Autopayment autopayment )
        throws Exception;

    /**
     * Действующая (без конца) запись автоплатежа договора или null.
     */
    public Autopayment getCurrentAutopayment( int contractId )
        throws BGException
    {
        // Only rows with a null time2 count as current. If several are open, ORDER BY id DESC
        // LIMIT 1 returns the one with the highest id.
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM contract_autopayment WHERE cid=? AND mid=? AND time2 IS NULL ORDER BY id DESC LIMIT 1" ) )
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, moduleId );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( !rs.next() )
                {
                    return null;
                }
                Autopayment autopayment = new Autopayment();
                autopayment.setId( rs.getInt( "id" ) );
                autopayment.setContractId( rs.getInt( "cid" ) );
                // Unknown stored codes fall back to OFF through getByCode; for example, a stored 7
                // reads as OFF.
                autopayment.setMode( AutopaymentMode.getByCode( rs.getInt( "mode" ) ) );
                autopayment.setSum( rs.getBigDecimal( "summa" ) );
                // time2 is null for every row this query can return, because of its WHERE clause.
                autopayment.setPeriod( new PeriodWithTime( TimeUtils.convertTimestampToLocalDateTime( rs.getTimestamp( "time1" ) ),
                    TimeUtils.convertTimestampToLocalDateTime( rs.getTimestamp( "time2" ) ) ) );
                autopayment.setAccessToken( rs.getString( "token" ) );
                autopayment.setModeData( rs.getString( "mode_data" ) );
                return autopayment;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Новая (id меньше 1) или изменённая запись автоплатежа.
     */
    public void updateAutopayment( Autopayment autopayment )
        throws BGException
    {
        // An id below 1 (0 on a fresh bean) means insert. Both branches use the MySQL-style SET
        // form, so the column list and parameter indexes 1 to 8 are identical.
        boolean insert = autopayment.getId() < 1;
        try( PreparedStatement ps = con.prepareStatement( (insert ? "INSERT INTO" : "UPDATE") + " contract_autopayment SET cid=?, mid=?, mode=?, summa=?, time1=?, time2=?, token=?, mode_data=?"
            + (insert ? "" : " WHERE id=?") ) )
        {
            // A null period is written as a default PeriodWithTime instead of throwing.
            PeriodWithTime period = autopayment.getPeriod() != null ? autopayment.getPeriod() : new PeriodWithTime();
            ps.setInt( 1, autopayment.getContractId() );
            ps.setInt( 2, moduleId );
            // getMode must not be null here, or this line throws NullPointerException.
            ps.setInt( 3, autopayment.getMode().getCode() );
            ps.setBigDecimal( 4, autopayment.getSum() );
            ps.setTimestamp( 5, TimeUtils.convertLocalDateTimeToTimestamp( period.getLocalDateTimeFrom() ) );
            ps.setTimestamp( 6, TimeUtils.convertLocalDateTimeToTimestamp( period.getLocalDateTimeTo() ) );
            ps.setString( 7, autopayment.getAccessToken() );
            ps.setString( 8, autopayment.getModeData() );
            if( !insert )
            {
                // Parameter 9 exists only in the UPDATE text.
                ps.setInt( 9, autopayment.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                // The new id is stored in the bean, so calling updateAutopayment again with the
                // same object runs UPDATE instead of a second INSERT.
                autopayment.setId( ServerUtils.lastInsertId( con ) );
            }
        }
        catch( SQLException e )
        {
            // SQL failures reach callers only as BGException.
            throw new BGException( e );
        }
    }
}
