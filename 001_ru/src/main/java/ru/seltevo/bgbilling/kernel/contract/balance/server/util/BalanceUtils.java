/*
 * Maintains and reads a contract's monthly balance rows, keyed by contract, year and month. A
 * month's closing balance is summa1 + summa2 - summa3 - summa4. updateBalance rewrites one month's
 * summa2 and summa4 from payments and charges, then recalculateBalance carries each closing
 * balance forward as the next month's summa1, starting from that month. Months are compared as
 * year*12 + month, so ranges work across year boundaries. The read methods use the latest month at
 * or before the given date.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.common.TimeUtils;

/**
 * Баланс договора по месяцам (contract_balance: summa1 - входящий остаток, summa2 - приход, summa3 - наработка, summa4 - расход).
 */
public class BalanceUtils
    implements AutoCloseable
{
    /**
     * The connection is supplied by the caller and is never closed by this class.
     */
    private final Connection con;

    public BalanceUtils( Connection con )
    {
        this.con = con;
    }

    /**
     * Пересчёт входящих остатков с месяца даты date: остаток месяца = остаток прошлого месяца + приход - наработка - расход.
     */
    public void recalculateBalance( int contractId, Date date )
        throws BGException
    {
        Calendar from = TimeUtils.convertDateToCalendar( date );
        // Calendar.MONTH counts from zero, hence the +1 to match the 1-based mm column: 15 March
        // 2024 gives 2024*12 + 3 = 24291.
        int fromMonth = from.get( Calendar.YEAR ) * 12 + from.get( Calendar.MONTH ) + 1;
        try
        {
            List<int[]> months = new ArrayList<>();
            BigDecimal saldo = null;
            try( PreparedStatement ps = con.prepareStatement( "SELECT yy, mm, summa1, summa2, summa3, summa4 FROM contract_balance WHERE cid=? ORDER BY yy, mm" ) )
            {
                ps.setInt( 1, contractId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        // The same year*12 + month key is built from the stored yy and mm, so it
                        // compares directly with fromMonth.
                        int month = rs.getInt( 1 ) * 12 + rs.getInt( 2 );
                        // Rows come in ascending order, so after the loop saldo holds the closing
                        // balance of the last month before the start, or null if there is none.
                        if( month < fromMonth )
                        {
                            saldo = rs.getBigDecimal( 3 ).add( rs.getBigDecimal( 4 ) ).subtract( rs.getBigDecimal( 5 ) ).subtract( rs.getBigDecimal( 6 ) );
                            continue;
                        }
                        // Only the year and month are kept, because each month's amounts are read
                        // again after its summa1 has been rewritten.
                        months.add( new int[] { rs.getInt( 1 ), rs.getInt( 2 ) } );
                    }
                }
            }
            try( PreparedStatement update = con.prepareStatement( "UPDATE contract_balance SET summa1=? WHERE cid=? AND yy=? AND mm=?" );
                 PreparedStatement select = con.prepareStatement( "SELECT summa1+summa2-summa3-summa4 FROM contract_balance WHERE cid=? AND yy=? AND mm=?" ) )
            {
                for( int[] month : months )
                {
                    // If no earlier month exists, the first month keeps its stored summa1, and its
                    // own closing balance seeds the next month.
                    if( saldo != null )
                    {
                        // summa1 is written before the closing balance is read back, so the next
                        // month builds on the updated figure. For example, with a previous closing
                        // of 100 and this month's summa2 = 50, summa3 = 30, summa4 = 0, summa1
                        // becomes 100 and the closing of 120 becomes next month's summa1.
                        update.setBigDecimal( 1, saldo );
                        update.setInt( 2, contractId );
                        update.setInt( 3, month[0] );
                        update.setInt( 4, month[1] );
                        update.executeUpdate();
                    }
                    select.setInt( 1, contractId );
                    select.setInt( 2, month[0] );
                    select.setInt( 3, month[1] );
                    try( ResultSet rs = select.executeQuery() )
                    {
                        // If the row cannot be read, the previous saldo carries on to the next
                        // month unchanged.
                        saldo = rs.next() ? rs.getBigDecimal( 1 ) : saldo;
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
     * Nothing is released, so using this class in try-with-resources leaves the caller's
     * connection open.
     */
    @Override
    public void close()
    {
    }

    /**
     * Баланс договора на конец месяца даты: входящий остаток + приход - наработка - расход; без записей за месяц - остаток последнего месяца до него.
     */
    public BigDecimal getBalance( Date date, Contract contract )
        throws BGException
    {
        Calendar calendar = TimeUtils.convertDateToCalendar( date );
        // The rows are sorted newest first with LIMIT 1, which picks the latest month at or before
        // the requested one; a contract with no such row gets zero.
        try( PreparedStatement ps = con.prepareStatement( "SELECT summa1+summa2-summa3-summa4 FROM contract_balance WHERE cid=? AND yy*12+mm<=? ORDER BY yy DESC, mm DESC LIMIT 1" ) )
        {
            ps.setInt( 1, contract.getId() );
            ps.setInt( 2, calendar.get( Calendar.YEAR ) * 12 + calendar.get( Calendar.MONTH ) + 1 );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? rs.getBigDecimal( 1 ) : BigDecimal.ZERO;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Исходящий остаток договора за месяц даты (входящий остаток + приход - наработка - расход).
     */
    public BigDecimal getSaldo( Date date, int contractId )
        throws BGException
    {
        // Only the id is set on the Contract, because getBalance(Date, Contract) reads nothing
        // else from it.
        Contract contract = new Contract();
        contract.setId( contractId );
        return getBalance( date, contract );
    }

    /**
     * Свободные средства договора на дату: исходящий остаток месяца за вычетом действующих резервов.
     */
    public BigDecimal getBalance( Date date, int contractId )
        throws BGException
    {
        // The BalanceDao works on this same connection and is closed when the block ends.
        try( BalanceDao balanceDao = new BalanceDao( con ) )
        {
            Calendar calendar = TimeUtils.convertDateToCalendar( date );
            // The month is passed 1-based, matching the mm column.
            return balanceDao.getBalance( contractId, calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) + 1 );
        }
    }

    /**
     * Входящий остаток договора на месяц даты.
     */
    public BigDecimal getBalanceSumma1( Date date, int contractId )
        throws BGException
    {
        Calendar calendar = TimeUtils.convertDateToCalendar( date );
        try( PreparedStatement ps = con.prepareStatement( "SELECT yy*12+mm, summa1, summa1+summa2-summa3-summa4 FROM contract_balance WHERE cid=? AND yy*12+mm<=? ORDER BY yy DESC, mm DESC LIMIT 1" ) )
        {
            int month = calendar.get( Calendar.YEAR ) * 12 + calendar.get( Calendar.MONTH ) + 1;
            ps.setInt( 1, contractId );
            ps.setInt( 2, month );
            try( ResultSet rs = ps.executeQuery() )
            {
                // If the latest row is the requested month itself, its summa1 is returned;
                // otherwise the closing balance of the last earlier month stands in as this
                // month's opening balance. For example, asking for May when the last row is March
                // with a closing balance of 80 returns 80.
                return !rs.next() ? BigDecimal.ZERO : rs.getBigDecimal( rs.getInt( 1 ) == month ? 2 : 3 );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Пересчёт прихода (summa2) и расхода (summa4) договора за месяц даты по платежам и расходам,
     * затем входящих остатков следующих месяцев.
     */
    public void updateBalance( Date date, int contractId )
        throws BGException
    {
        Calendar calendar = TimeUtils.convertDateToCalendar( date );
        int yy = calendar.get( Calendar.YEAR );
        int mm = calendar.get( Calendar.MONTH ) + 1;
        // This template is used twice, once for payments and once for charges; each copy has three
        // placeholders: cid, year and month.
        String sum = "(SELECT COALESCE(SUM(summa),0) FROM %s WHERE cid=? AND YEAR(dt)=? AND MONTH(dt)=?)";
        // The MySQL upsert creates the month's row if it is missing; otherwise it overwrites only
        // summa2 and summa4, leaving summa1 and summa3 as they were.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_balance (cid, yy, mm, summa2, summa4) VALUES (?, ?, ?, "
            + String.format( sum, "contract_payment" ) + ", " + String.format( sum, "contract_charge" )
            + ") ON DUPLICATE KEY UPDATE summa2=VALUES(summa2), summa4=VALUES(summa4)" ) )
        {
            int index = 1;
            // The nine parameters repeat (cid, yy, mm) three times: for the VALUES row, the
            // payments subquery and the charges subquery.
            for( int i = 0; i < 3; i++ )
            {
                ps.setInt( index++, contractId );
                ps.setInt( index++, yy );
                ps.setInt( index++, mm );
            }
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        // recalculateBalance starts at this same month, so this month's summa1 and every later
        // month's opening balance are reset from the chain of closing balances.
        recalculateBalance( contractId, date );
    }

}
