/*
 * Reads, writes and deletes contracts' tariff option subscriptions in contract_tariff_option over
 * a connection supplied by the caller. Each read joins tariff_option for the option title and maps
 * rows through getFromRS. update chooses between insert and update by the id and can refuse to
 * change a row that is already deactivated. SQLExceptions are wrapped in BGException. The DAO
 * never commits or closes the connection, because close and recycle have empty bodies, so
 * transactions stay with the caller.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Подписки договоров на тарифные опции (contract_tariff_option).
 */
public class ContractTariffOptionDao
    implements AutoCloseable
{
    /**
     * Owned by the caller; nothing in this class closes it.
     */
    private final Connection con;

    public ContractTariffOptionDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Подписки, не закончившиеся к моменту date.
     */
    public List<ContractTariffOption> list( int contractId, Date date )
        throws BGException
    {
        return list( contractId, date, false, false );
    }

    /**
     * Подписки договора: date null - все, иначе history - закончившиеся к моменту date, нет - не закончившиеся;
     * reverse - новые первыми.
     */
    public List<ContractTariffOption> list( int contractId, Date date, boolean history, boolean reverse )
        throws BGException
    {
        // With date null no time filter is added and only parameter 1 exists, so history is
        // ignored. With history set, rows ending at or before date are taken; otherwise rows with
        // no end or an end after date. A subscription whose time2 equals date therefore counts as
        // history, not as current. Rows are ordered by time1, descending when reverse is set.
        String query = "SELECT cto.*, o.title FROM contract_tariff_option AS cto LEFT JOIN tariff_option AS o ON o.id=cto.option_id WHERE cto.cid=?"
                       + (date == null ? "" : history ? " AND cto.time2<=?" : " AND (cto.time2 IS NULL OR cto.time2>?)")
                       + " ORDER BY cto.time1" + (reverse ? " DESC" : "");
        List<ContractTariffOption> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            if( date != null )
            {
                // Parameter 2 exists only when the date filter was appended above, so this binding
                // must stay in step with the query text.
                ps.setTimestamp( 2, new Timestamp( date.getTime() ) );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    public ContractTariffOption get( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT cto.*, o.title FROM contract_tariff_option AS cto LEFT JOIN tariff_option AS o ON o.id=cto.option_id WHERE cto.id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Returns null when no row has that id.
                return rs.next() ? getFromRS( rs ) : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Because of the LEFT JOIN, the title is null when the option row is missing, and a NULL summa
     * yields a null sum in place of the bean's zero default.
     */
    private static ContractTariffOption getFromRS( ResultSet rs )
        throws SQLException
    {
        ContractTariffOption option = new ContractTariffOption();
        option.setId( rs.getInt( "id" ) );
        option.setContractId( rs.getInt( "cid" ) );
        option.setOptionId( rs.getInt( "option_id" ) );
        option.setOptionTitle( rs.getString( "title" ) );
        option.setOptionComment( rs.getString( "comment" ) );
        option.setTimeFrom( rs.getTimestamp( "time1" ) );
        option.setTimeTo( rs.getTimestamp( "time2" ) );
        option.setActivatedMode( rs.getInt( "activated_mode" ) );
        option.setActivatedTime( rs.getTimestamp( "activated_time" ) );
        option.setDeactivatedTime( rs.getTimestamp( "deactivated_time" ) );
        option.setUserId( rs.getInt( "user_id" ) );
        option.setChargeId( rs.getInt( "charge_id" ) );
        option.setSum( rs.getBigDecimal( "summa" ) );
        return option;
    }

    public void update( ContractTariffOption option )
        throws BGException
    {
        update( option, false );
    }

    /**
     * Новая подписка (id меньше 1, код записывается в объект) или изменение подписки; checkDeactivated - уже
     * деактивированная подписка не меняется (ошибка).
     */
    public void update( ContractTariffOption option, boolean checkDeactivated )
        throws BGException
    {
        // An id below 1 means a new row. The INSERT reuses the same SET column list as the UPDATE,
        // so parameters 1 to 11 mean the same thing in both statements.
        boolean insert = option.getId() < 1;
        String query = (insert ? "INSERT INTO" : "UPDATE") + " contract_tariff_option SET cid=?, option_id=?, time1=?, time2=?, activated_mode=?,"
                       + " activated_time=?, deactivated_time=?, user_id=?, charge_id=?, summa=?, comment=?"
                       + (insert ? "" : " WHERE id=?" + (checkDeactivated ? " AND deactivated_time IS NULL" : ""));
        // Generated keys are requested for both statements but read only after an insert, through
        // lastInsertId.
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, option.getContractId() );
            ps.setInt( 2, option.getOptionId() );
            ps.setTimestamp( 3, timestamp( option.getTimeFrom() ) );
            ps.setTimestamp( 4, timestamp( option.getTimeTo() ) );
            ps.setInt( 5, option.getActivatedMode() );
            ps.setTimestamp( 6, timestamp( option.getActivatedTime() ) );
            ps.setTimestamp( 7, timestamp( option.getDeactivatedTime() ) );
            ps.setInt( 8, option.getUserId() );
            ps.setInt( 9, option.getChargeId() );
            ps.setBigDecimal( 10, option.getSum() );
            ps.setString( 11, Utils.maskNull( option.getOptionComment() ) );
            if( !insert )
            {
                // Only the UPDATE has the WHERE id=? placeholder, so parameter 12 is bound only
                // there.
                ps.setInt( 12, option.getId() );
            }
            int count = ps.executeUpdate();
            if( insert )
            {
                // Writes the new key back into the caller's object, which is how callers learn the
                // id of a new subscription.
                option.setId( ServerUtils.lastInsertId( ps ) );
            }
            else if( count == 0 && checkDeactivated )
            {
                // Zero affected rows with checkDeactivated means that deactivated_time was already
                // set or that no row had the id; without checkDeactivated a missing id passes
                // silently.
                throw new BGMessageException( "Опция уже деактивирована." );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    private static Timestamp timestamp( Date date )
    {
        // Maps null to null so nullable columns such as time2 receive SQL NULL.
        return date != null ? new Timestamp( date.getTime() ) : null;
    }

    public void delete( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_tariff_option WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            // Deleting an id that does not exist changes nothing and raises no error.
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void recycle()
        throws BGException
    {
    }


    @Override
    public void close()
    {
    }
}
