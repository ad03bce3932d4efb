/*
 * Builds a per-contract balance snapshot and searches open contracts against it, turning optional
 * filters into a WHERE clause with placeholders. createBalanceDump empties contract_balance_dump
 * and refills it from contract and contract_balance. contractSearch inner-joins contract to that
 * table, so a contract is found only if a dump has been built since the contract was created. Both
 * methods compare months as one integer, year * 12 + month. Every statement runs on the caller's
 * connection, and close leaves that connection untouched.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Монитор статусов: срез балансов договоров (contract_balance_dump) и поиск договоров по срезу.
 * Баланс - исходящее сальдо последнего месяца contract_balance (summa1 + summa2 - summa3 - summa4),
 * баланс на начало месяца - входящее сальдо (summa1) текущего месяца.
 */
public class ContractStatusMonitorDao
    implements AutoCloseable
{
    /**
     * Supplied and owned by the caller; this class never closes it.
     */
    private final Connection con;

    public ContractStatusMonitorDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Пересчитывает срез; возвращает его время.
     */
    public Calendar createBalanceDump()
        throws BGException
    {
        LocalDate now = LocalDate.now();
        // Month key: for year Y and month M it is Y*12+M, so December of Y (Y*12+12) and January
        // of Y+1 (Y*12+13) are consecutive and one BETWEEN or <= covers a year boundary.
        int month = now.getYear() * 12 + now.getMonthValue();
        try
        {
            // The delete runs first so the insert rebuilds the snapshot from nothing; without it,
            // rows from the previous dump would remain beside the new ones.
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_balance_dump" ) )
            {
                ps.executeUpdate();
            }
            // Each contract is joined to its latest contract_balance row at or before the current
            // month, and a contract with no such row gets saldo 0 through IFNULL. saldo_start is
            // summa1 only when that row is for the current month. Otherwise it equals the closing
            // balance of the older row, because with no row for this month that closing balance is
            // where the month starts.
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_balance_dump (cid, saldo, saldo_start)"
                + " SELECT c.id, IFNULL(b.summa1 + b.summa2 - b.summa3 - b.summa4, 0), IF(b.yy * 12 + b.mm = ?, b.summa1, IFNULL(b.summa1 + b.summa2 - b.summa3 - b.summa4, 0))"
                + " FROM contract AS c LEFT JOIN contract_balance AS b ON b.cid = c.id AND b.yy * 12 + b.mm ="
                + " (SELECT MAX(b2.yy * 12 + b2.mm) FROM contract_balance AS b2 WHERE b2.cid = c.id AND b2.yy * 12 + b2.mm <= ?)" ) )
            {
                // The same key fills both placeholders: the first decides which saldo_start
                // formula applies, the second caps the subquery.
                ps.setInt( 1, month );
                ps.setInt( 2, month );
                ps.executeUpdate();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        // The returned time is taken after both statements have finished.
        return new GregorianCalendar();
    }

    /**
     * Договоры по срезу балансов.
     *
     * @param saldoShowMode - 0: показывать баланс на начало месяца, иначе - текущий
     * @param saldoAccountMonths - за сколько прошлых месяцев брать наработку (0 - не сравнивать)
     * @param serviceMaxVal - наработка по услугам serviceIds за прошлый и текущий месяцы не больше (меньше 0 - не проверять)
     * @param status - коды статусов через запятую
     * @param mode - -1: все, 0: кредит, 1: дебет
     * @param subContract - 1: включать субдоговоры с независимым балансом
     * @param statusPeriod - договор в статусе не меньше statusPeriod дней (statusPeriodUnit "day") или месяцев ("month")
     * @param sort - "", "saldo", "contract.status_date", "contract.title", "contract.comment"
     */
    public SearchResult<MonitorStatusResult> contractSearch( int saldoShowMode, int saldoAccountMonths, float serviceMaxVal, String serviceIds,
                                                             String status, int mode, int subContract, int balanceLimit, int balancePrevLimit,
                                                             int statusPeriod, String statusPeriodUnit, Set<Integer> label, Set<Integer> notLabel,
                                                             String saldoFrom, String saldoTo, BigDecimal saldoAcconuntsMore, String sort, Page page )
        throws BGException
    {
        // Bind values are collected in the exact order their ? marks are appended to where; any
        // new condition must add its values at the same point, or setObject below binds them to
        // the wrong marks.
        List<Object> params = new ArrayList<>();
        // Base filter: only contracts with no date2, and subcontracts with sub_mode 0 are excluded
        // in every case.
        StringBuilder where = new StringBuilder( " WHERE c.date2 IS NULL AND NOT (c.scid > 0 AND c.sub_mode = 0)" );
        // Subcontracts with sub_mode 1 stay out unless subContract is exactly 1.
        if( subContract != 1 )
        {
            where.append( " AND NOT (c.scid > 0 AND c.sub_mode = 1)" );
        }
        // Any other mode, such as -1, adds no condition.
        if( mode == 0 || mode == 1 )
        {
            where.append( " AND c.mode = ?" );
            params.add( mode );
        }
        // One mark per code: "1,3,5" gives IN (?,?,?). The empty check matters because
        // "?,".repeat(-1) would throw IllegalArgumentException.
        List<Integer> statusIds = Utils.toIntegerList( status );
        if( !statusIds.isEmpty() )
        {
            where.append( " AND c.status IN (" ).append( "?,".repeat( statusIds.size() - 1 ) ).append( "?)" );
            params.addAll( statusIds );
        }
        if( statusPeriod > 0 )
        {
            where.append( " AND c.status_date <= ?" );
            // Any unit other than "month" counts days: statusPeriod 3 with "month" keeps contracts
            // whose status_date is three or more months ago.
            LocalDate date = "month".equals( statusPeriodUnit ) ? LocalDate.now().minusMonths( statusPeriod ) : LocalDate.now().minusDays( statusPeriod );
            params.add( java.sql.Date.valueOf( date ) );
        }
        // label requires at least one of the given labels on the contract; notLabel below requires
        // none of them.
        if( label != null && !label.isEmpty() )
        {
            where.append( " AND c.id IN (SELECT contract_id FROM contract_label_link WHERE label_id IN (" ).append( "?,".repeat( label.size() - 1 ) ).append( "?))" );
            params.addAll( label );
        }
        if( notLabel != null && !notLabel.isEmpty() )
        {
            where.append( " AND c.id NOT IN (SELECT contract_id FROM contract_label_link WHERE label_id IN (" ).append( "?,".repeat( notLabel.size() - 1 ) ).append( "?))" );
            params.addAll( notLabel );
        }
        // Range filters always test the current saldo, whatever saldoShowMode is; non-numeric text
        // throws NumberFormatException, which is wrapped below.
        if( Utils.notBlankString( saldoFrom ) )
        {
            where.append( " AND d.saldo >= ?" );
            params.add( new BigDecimal( saldoFrom.trim() ) );
        }
        if( Utils.notBlankString( saldoTo ) )
        {
            where.append( " AND d.saldo <= ?" );
            params.add( new BigDecimal( saldoTo.trim() ) );
        }
        // Only the value 1 enables each closesumma check: current balance here, month-start
        // balance in the next one.
        if( balanceLimit == 1 )
        {
            where.append( " AND d.saldo < c.closesumma" );
        }
        if( balancePrevLimit == 1 )
        {
            where.append( " AND d.saldo_start < c.closesumma" );
        }
        LocalDate now = LocalDate.now();
        int month = now.getYear() * 12 + now.getMonthValue();
        // With saldoAccountMonths 3 and key K, the charges summed are from K-3 to K-1, so the
        // current month is left out. A contract passes when -saldo exceeds saldoAcconuntsMore
        // times that sum; with a null factor this reduces to saldo < 0.
        if( saldoAccountMonths > 0 )
        {
            where.append( " AND -d.saldo > ? * (SELECT IFNULL(SUM(a.summa), 0) FROM contract_account AS a WHERE a.cid = c.id AND a.yy * 12 + a.mm BETWEEN ? AND ?)" );
            params.add( saldoAcconuntsMore != null ? saldoAcconuntsMore : BigDecimal.ZERO );
            params.add( month - saldoAccountMonths );
            params.add( month - 1 );
        }
        List<Integer> services = Utils.toIntegerList( serviceIds );
        // The sum runs over the previous and current month (K-1..K) and only the listed service
        // ids; a negative serviceMaxVal or an empty list skips the check.
        if( serviceMaxVal >= 0 && !services.isEmpty() )
        {
            where.append( " AND (SELECT IFNULL(SUM(a.summa), 0) FROM contract_account AS a WHERE a.cid = c.id AND a.yy * 12 + a.mm BETWEEN ? AND ? AND a.sid IN (" )
                .append( "?,".repeat( services.size() - 1 ) ).append( "?)) <= ?" );
            params.add( month - 1 );
            params.add( month );
            params.addAll( services );
            // Going through String.valueOf keeps the float's printed form: 1.1f binds as 1.1, not
            // as the longer binary value new BigDecimal(float) would give.
            params.add( new BigDecimal( String.valueOf( serviceMaxVal ) ) );
        }

        // Only these four keys produce SQL, and null or any other text means no ORDER BY, so the
        // sort argument is never pasted into the query.
        String order = switch( sort != null ? sort : "" )
        {
            case "saldo" -> " ORDER BY d.saldo";
            case "contract.status_date" -> " ORDER BY c.status_date";
            case "contract.title" -> " ORDER BY c.title";
            case "contract.comment" -> " ORDER BY c.comment";
            default -> "";
        };

        // A null page is replaced so sqlLimit and setRecordCount always have an object.
        Page resultPage = page != null ? page : new Page();
        SearchResult<MonitorStatusResult> result = new SearchResult<>( null, resultPage );
        // SQL_CALC_FOUND_ROWS keeps a count of all matches beyond the LIMIT. status_date_to is the
        // date2 of the period of the current status in force today, the latest date1 first, and is
        // null when open-ended or missing.
        String query = "SELECT SQL_CALC_FOUND_ROWS c.id, c.title, c.comment, c.status, c.status_date, d.saldo, d.saldo_start,"
            + " (SELECT s.date2 FROM contract_status AS s WHERE s.cid = c.id AND s.status = c.status AND (s.date1 IS NULL OR s.date1 <= CURDATE())"
            + " AND (s.date2 IS NULL OR s.date2 >= CURDATE()) ORDER BY s.date1 DESC LIMIT 1) AS status_date_to"
            + " FROM contract AS c INNER JOIN contract_balance_dump AS d ON d.cid = c.id" + where + order + resultPage.sqlLimit();
        StatusCache statusCache = StatusCache.getInstance();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            for( int i = 0; i < params.size(); i++ )
            {
                ps.setObject( i + 1, params.get( i ) );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    MonitorStatusResult item = new MonitorStatusResult();
                    item.setContractId( rs.getInt( "id" ) );
                    item.setContractTitle( rs.getString( "title" ) );
                    item.setContractComment( rs.getString( "comment" ) );
                    // The numeric status is turned into its title through the shared StatusCache.
                    item.setStatus( statusCache.getStatusTitle( rs.getInt( "status" ) ) );
                    item.setStatusDate( rs.getDate( "status_date" ) );
                    item.setStatusDateTo( rs.getDate( "status_date_to" ) );
                    // saldoShowMode 0 shows saldo_start and any other value shows saldo; the
                    // filters above use both regardless.
                    item.setSaldo( rs.getBigDecimal( saldoShowMode == 0 ? "saldo_start" : "saldo" ) );
                    result.getList().add( item );
                }
            }
            // The total is read on the same connection after the rows, so it counts every match
            // and not only this page.
            resultPage.setRecordCount( ServerUtils.foundRows( con ) );
        }
        catch( SQLException | NumberFormatException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    @Override
    public void close()
    {
    }
}
