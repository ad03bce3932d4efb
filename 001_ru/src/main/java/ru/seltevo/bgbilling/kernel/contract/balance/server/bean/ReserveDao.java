/*
 * Reads contract reserves of funds; writing them through this class is refused. A reserve counts
 * as active while its release date, date2, is null. getReserveSum totals the active reserves of
 * one contract. getReserveList builds its WHERE clause step by step, adding each parameter value
 * right after its placeholder so that clause and values stay in the same order.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.common.model.Period;

/**
 * Резервы средств договоров (contract_reserve: id, cid, type_id, summa, date1, date2 - снятие резерва, comment).
 */
public class ReserveDao
    extends AbstractIdDao<Reserve>
{
    /** резервы уменьшают баланс текущего месяца */
    public static boolean flagReserve = true;

    /** режим getReserveList: только действующие резервы */
    public static final int MODE_OPEN = 1;

    public ReserveDao( Connection con )
    {
        super( con, 0, "contract_reserve" );
    }

    @Override
    protected Reserve getFromRS( ResultSet rs )
        throws SQLException
    {
        Reserve reserve = new Reserve();
        reserve.setId( rs.getInt( "id" ) );
        reserve.setContractId( rs.getInt( "cid" ) );
        reserve.setTypeId( rs.getInt( "type_id" ) );
        reserve.setSum( rs.getBigDecimal( "summa" ) );
        // Both dates are stored as timestamps and converted to Date; date2 is the release moment
        // and stays empty while the reserve is active.
        reserve.setDateFrom( TimeUtils.convertTimestampToDate( rs.getTimestamp( "date1" ) ) );
        reserve.setDateTo( TimeUtils.convertTimestampToDate( rs.getTimestamp( "date2" ) ) );
        reserve.setComment( rs.getString( "comment" ) );
        return reserve;
    }

    @Override
    protected void updateImpl( Reserve reserve )
        throws BGException
    {
        // Saving is refused here, so reserves cannot be created or changed through this DAO.
        throw new BGException( "Изменение резервов здесь не поддерживается" );
    }

    /**
     * Сумма действующих резервов договора.
     */
    public BigDecimal getReserveSum( int contractId )
        throws BGException
    {
        // With no active reserves, SUM over zero rows still returns one row, holding NULL.
        try( PreparedStatement ps = con.prepareStatement( "SELECT SUM(summa) FROM " + tableName + " WHERE cid=? AND date2 IS NULL" ) )
        {
            ps.setInt( 1, contractId );
            try( ResultSet rs = ps.executeQuery() )
            {
                BigDecimal sum = rs.next() ? rs.getBigDecimal( 1 ) : null;
                // That NULL, or a missing row, is turned into zero, so callers always get a number
                // they can do arithmetic with.
                return sum != null ? sum : BigDecimal.ZERO;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Резервы договора, пересекающиеся с периодом (null - все); mode MODE_OPEN - только действующие.
     */
    public List<Reserve> getReserveList( int contractId, Period period, int mode )
        throws BGException
    {
        // The contract condition comes first, so contractId is always parameter 1.
        StringBuilder where = new StringBuilder( "cid=?" );
        List<Object> params = new ArrayList<>();
        params.add( contractId );
        // Any mode other than MODE_OPEN adds no condition, so released reserves are listed too.
        if( mode == MODE_OPEN )
        {
            where.append( " AND date2 IS NULL" );
        }
        // A reserve must start before the day after the period end, which keeps the whole last
        // day: with an end of 31 March the bound is 1 April 00:00, so a reserve made at 23:59 on
        // 31 March is included.
        if( period != null && period.getDateTo() != null )
        {
            where.append( " AND date1<?" );
            params.add( java.sql.Timestamp.valueOf( TimeUtils.convertDateToLocalDate( period.getDateTo() ).plusDays( 1 ).atStartOfDay() ) );
        }
        // A reserve overlaps the period if it is still active or was released at or after the
        // start of the period.
        if( period != null && period.getDateFrom() != null )
        {
            where.append( " AND (date2 IS NULL OR date2>=?)" );
            params.add( TimeUtils.convertDateToTimestamp( period.getDateFrom() ) );
        }
        // The parameters are in the order their placeholders were added: cid, then the date1
        // bound, then the date2 bound. Results are sorted by start date, with id as the tie-break.
        return list( where.toString(), "date1, id", params.toArray() );
    }
}
