/*
 * Stores and reads per-contract monthly charges (contract_account), their itemised details
 * (contract_account_detail) and monthly balance rows (contract_balance) through one JDBC
 * connection. Charge writers add to or overwrite a row and insert it when the update touches
 * nothing. Balance writers then recompute a month's summa3 from the charge rows and carry the
 * incoming saldo (summa1) forward through every later month of the contract. Most single-row
 * statements are prepared on first use, cached in fields and shared by later calls until recycle
 * or close closes them. Balance readers fall back to the latest earlier month when the requested
 * month has no row, and they apply a reserve sum only for the current calendar month when
 * ReserveDao.flagReserve is set.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.server.contract.bean.ContractUtils;

import jakarta.xml.ws.Holder;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccountDetail;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.worker.Recyclable;

/**
 * Установка значений на балансе контракта и получение значаний с баланса контракта.
 *
 */
public class BalanceDao
    implements Recyclable, AutoCloseable
{
    /**
     * Used only to log failures in recycle and addContractAccountDetail.
     */
    private static final Logger logger = LogManager.getLogger();

    /**
     * Table names are concatenated into the SQL that is built per call rather than cached.
     */
    private static final String TABLE_CONTRACT_ACCOUNT = "contract_account";
    private static final String TABLE_CONTRACT_ACCOUNT_DETAIL = "contract_account_detail";

    /**
     * The connection is supplied by the caller and is never closed here; close and recycle only
     * release statements.
     */
    private final Connection con;
    /**
     * Created on first need by getReservDao and used only to read reserve sums for the current
     * month.
     */
    private ReserveDao reserveDao;
    /**
     * Each cached statement stays null until its method first runs, is reused with new parameters
     * on every later call, and is set back to null by recycle so the next call prepares it again.
     */
    private PreparedStatement addAccountPS;
    private PreparedStatement setAccountPS;
    private PreparedStatement insertAccountPS;
    private PreparedStatement addBalanceAccountPS;
    private PreparedStatement insertBalanceAccountPS;
    private PreparedStatement updateBalanceAccountPS;
    private PreparedStatement getBalanceAccountPS;
    private PreparedStatement getIncomingSaldoPS;
    private PreparedStatement selectTransitBalanceToLastExistPS;
    private PreparedStatement updateTransitBalanceToLastExistPS;

    /**
     * Nothing is prepared here, so constructing the DAO does no database work.
     */
    public BalanceDao(Connection con)
    {
        this.con = con;
    }

    /**
     * Lazy creation lets callers that never read a current-month balance with reserves avoid a
     * ReserveDao.
     */
    private ReserveDao getReservDao()
    {
        if (reserveDao == null)
            reserveDao = new ReserveDao(con);
        return reserveDao;
    }

    /**
     * Добавление начислений на лицевой счет контракта
     */
    public void addContractAccount(int contractId, int yy, int mm, int serviceId, BigDecimal account) throws BGException
    {
        try
        {
            // Charge amounts may carry up to 5 decimals, so 1.234567 (scale 6) is rejected; the
            // IllegalArgumentException is not caught by the SQLException handler and reaches the
            // caller as is.
            if (account.scale() > 5)
                throw new IllegalArgumentException("Only 5 scaled values!");
            PreparedStatement ps = addAccountPS;
            if (ps == null)
                ps = addAccountPS = con.prepareStatement("UPDATE contract_account SET summa=summa+? WHERE cid=? AND sid=? AND yy=? AND mm=?");
            ps.setBigDecimal(1, account);
            ps.setInt(2, contractId);
            ps.setInt(3, serviceId);
            ps.setInt(4, yy);
            ps.setInt(5, mm);
            // Update-then-insert: when no row exists for this contract, service, year and month,
            // the update affects 0 rows and a new row is created with the amount as its starting
            // sum. A failing insert is wrapped in BGException with no retry.
            if (ps.executeUpdate() == 0)
                insertContractAccount(contractId, yy, mm, serviceId, account);
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Same add-or-insert as addContractAccount, but an integrity violation on the insert loops
     * back to the update, so a row inserted in parallel by another writer receives this amount
     * instead of failing.
     */
    protected void addContractAccount2(int contractId, int yy, int mm, int serviceId, BigDecimal account) throws BGException
    {
        try
        {
            if (account.scale() > 5)
                throw new IllegalArgumentException("Only 5 scaled values!");

            PreparedStatement ps = addAccountPS;
            if (ps == null)
                ps = addAccountPS = con.prepareStatement("UPDATE contract_account SET summa=summa+? WHERE cid=? AND sid=? AND yy=? AND mm=?");
            ps.setBigDecimal(1, account);
            ps.setInt(2, contractId);
            ps.setInt(3, serviceId);
            ps.setInt(4, yy);
            ps.setInt(5, mm);

            // retry counts constraint violations: violations seen while retry is 0 through 10 each
            // trigger another pass, giving 11 retries, and the twelfth is rethrown and wrapped in
            // BGException.
            int retry = 0;
            // The continue re-evaluates this condition, so each retry runs the UPDATE again; the
            // loop ends when the update finds the row or the insert succeeds.
            while (ps.executeUpdate() == 0)
            {
                try
                {
                    insertContractAccount(contractId, yy, mm, serviceId, account);
                    break;
                }
                catch (SQLException e)
                {
                    // SQLState класса 23 - нарушение ограничения целостности (запись уже вставлена параллельно)
                    if (e.getSQLState() != null && e.getSQLState().startsWith("23") && retry <= 10)
                    {
                        retry++;
                        continue;
                    }
                    else
                        throw e;
                }
            }
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Throws SQLException unwrapped so that addContractAccount2 can inspect its SQLState; the
     * column order here differs from the UPDATE statements, so parameter indexes are not
     * interchangeable.
     */
    private void insertContractAccount(int contractId, int yy, int mm, int serviceId, BigDecimal account)
        throws BGException, SQLException
    {
        PreparedStatement ps = insertAccountPS;
        if (ps == null)
            ps = insertAccountPS = con.prepareStatement("INSERT INTO contract_account (cid, sid, yy, mm, summa) VALUES (?,?,?,?,?)");
        ps.setInt(1, contractId);
        ps.setInt(2, serviceId);
        ps.setInt(3, yy);
        ps.setInt(4, mm);
        ps.setBigDecimal(5, account);
        ps.executeUpdate();
    }

    /**
     * Добавление начислений на баланс контракта
     */
    public void addBalanceAccount(final int contractId, final int superContractId, final int yy, final int mm,
                                  final BigDecimal account) throws BGException
    {
        try
        {
            // Balance amounts are limited to 2 decimals, unlike the 5 allowed for charge rows.
            if (account.scale() > 2)
                throw new IllegalArgumentException("Scale must be <=2!");
            PreparedStatement ps = addBalanceAccountPS;
            if (ps == null)
                ps = addBalanceAccountPS = con
                    .prepareStatement("UPDATE contract_balance SET summa3=summa3+? WHERE (cid=? OR cid=?) AND yy=? AND mm=?");
            ps.setBigDecimal(1, account);
            ps.setInt(2, contractId);
            // needUpdateCount is the number of balance rows expected for the month: 2 when both
            // the contract and its super contract have one, otherwise 1.
            int needUpdateCount;
            if (superContractId > 0)
            {
                ps.setInt(3, superContractId);
                needUpdateCount = 2;
            }
            else
            {
                ps.setInt(3, contractId);
                needUpdateCount = 1;
            }
            ps.setInt(4, yy);
            ps.setInt(5, mm);
            // Any other count, for example 0 rows or only 1 of 2, falls back to setBalanceAccount.
            // Because that method overwrites summa3 with a value recomputed from charges instead
            // of adding to it, an increment already applied to one existing row does not count
            // twice.
            if (ps.executeUpdate() != needUpdateCount)
                setBalanceAccount(contractId, superContractId, yy, mm);
            else
            {
                // Changing summa3 alters the closing saldo of this month, so the summa1 of every
                // later month is recomputed, starting from the super contract when there is one.
                if (superContractId > 0)
                    transitBalanceToLastExist(superContractId, yy, mm);
                else
                    transitBalanceToLastExist(contractId, yy, mm);
            }
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Recomputes summa3 for one month from the charge rows and writes it to the contract's balance
     * row, inserting the row if missing. For a sub-contract it then repeats the same step for the
     * super contract. It returns the summa3 written for contractId.
     */
    public BigDecimal setBalanceAccount(int contractId, int superContractId, int yy, int mm) throws BGException
    {
        try
        {
            // Recomputing from contract_account rather than adding makes this method usable to
            // repair a month whose summa3 drifted.
            BigDecimal account = getBalanceAccount(contractId, yy, mm);
            PreparedStatement ps = updateBalanceAccountPS;
            if (ps == null)
                ps = updateBalanceAccountPS = con.prepareStatement("UPDATE contract_balance SET summa3=? WHERE yy=? AND mm=? AND cid=?");
            ps.setBigDecimal(1, account);
            ps.setInt(2, yy);
            ps.setInt(3, mm);
            ps.setInt(4, contractId);
            if (ps.executeUpdate() == 0)
            {
                // A new sub-contract row starts with zero incoming saldo; a top-level row starts
                // with the closing saldo of the latest month at or before the previous month.
                BigDecimal incomingSaldo = superContractId > 0 ? BigDecimal.ZERO : getIncomingSaldo(contractId, yy, mm);

                ps = insertBalanceAccountPS;
                if (ps == null)
                    ps = insertBalanceAccountPS = con
                                                       .prepareStatement("INSERT INTO contract_balance (yy, mm, cid, summa1, summa3) VALUES (?, ?, ?, ?, ?)");
                ps.setInt(1, yy);
                ps.setInt(2, mm);
                ps.setInt(3, contractId);
                ps.setBigDecimal(4, incomingSaldo);
                ps.setBigDecimal(5, account);
                ps.executeUpdate();

            }
            // The recursive call passes -1, which fails the > 0 test, so recursion stops after one
            // level and the super contract's path ends in transitBalanceToLastExist; the
            // sub-contract's own later months are not re-chained.
            if (superContractId > 0)
                setBalanceAccount(superContractId, -1, yy, mm);
            else
                transitBalanceToLastExist(contractId, yy, mm);
            return account;
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Sums the month's charges of the contract itself plus every contract whose scid points to it
     * with sub_mode 0. Each charge is rounded to 2 decimals before summing, so the total fits the
     * scale-2 rule of summa3. The LEFT JOIN yields NULL for contracts without charges, which SUM
     * ignores. When no charges match at all, SUM returns NULL and the method returns zero.
     */
    private BigDecimal getBalanceAccount(int contractId, int yy, int mm) throws BGException, SQLException
    {
        BigDecimal result;
        PreparedStatement ps = getBalanceAccountPS;
        if (ps == null)
            ps = getBalanceAccountPS = con
                                               .prepareStatement("SELECT SUM(ROUND(contract_account.summa, 2)) FROM contract LEFT JOIN contract_account ON contract_account.cid=contract.id AND contract_account.yy=? AND contract_account.mm=? WHERE contract.id=? OR (contract.scid=? AND contract.sub_mode=0)");
        ps.setInt(1, yy);
        ps.setInt(2, mm);
        ps.setInt(3, contractId);
        ps.setInt(4, contractId);
        ResultSet rs = ps.executeQuery();
        if (rs.next())
        {
            result = rs.getBigDecimal(1);
            if (result == null)
                result = BigDecimal.ZERO;
        }
        else
            result = BigDecimal.ZERO;
        rs.close();
        return result;
    }

    /**
     * Получение начального сальдо на заданный период
     */
    private BigDecimal getIncomingSaldo(int contractId, int yy, int mm) throws BGException, SQLException
    {
        // Rejects the request only when year and month are both non-positive.
        if (yy <= 0 && mm <= 0)
            throw new IllegalArgumentException();

        // Steps back one month. For example, yy=4, mm=1 becomes yy=3, mm=12, and the month index
        // bound below is 3*12+12=48.
        mm--;
        if (mm <= 0)
        {
            yy--;
            mm = 12;
        }
        BigDecimal result;
        PreparedStatement ps = getIncomingSaldoPS;
        if (ps == null)
            ps = getIncomingSaldoPS = con
                                              .prepareStatement("SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? AND (yy*12 + mm)<=? ORDER BY (yy*12 + mm) DESC LIMIT 1");
        ps.setInt(1, contractId);
        ps.setInt(2, yy * 12 + mm);
        ResultSet rs = ps.executeQuery();
        if (rs.next())
            result = rs.getBigDecimal(1);
        else
            result = BigDecimal.ZERO;
        rs.close();
        return result;
    }

    /**
     * Re-chains incoming saldo from the given month forward. The first row found keeps its summa1,
     * and its closing value seeds a running saldo. Each later row gets summa1 set to the running
     * saldo, and then its own movement (summa2 - summa3 - summa4) is added. Example: month 3 has
     * summa1=10 and movement -3, so month 4 gets summa1=7; month 4's movement is 5, so month 5
     * gets summa1=12.
     */
    private void transitBalanceToLastExist(int contractId, int yy, int mm) throws SQLException
    {
        PreparedStatement ps;
        ResultSet rs;
        ps = selectTransitBalanceToLastExistPS;
        if (ps == null)
            ps = selectTransitBalanceToLastExistPS = con
                                                             .prepareStatement("SELECT yy, mm, summa1, (summa2 - summa3 - summa4) FROM contract_balance WHERE cid=? AND ( (yy=? AND mm>=?) OR yy>? ) ORDER BY yy, mm");
        ps.setInt(1, contractId);
        ps.setInt(2, yy);
        ps.setInt(3, mm);
        ps.setInt(4, yy);
        rs = ps.executeQuery();
        BigDecimal incomingSaldo = null;
        PreparedStatement updatePS = updateTransitBalanceToLastExistPS;
        if (updatePS == null)
            updatePS = updateTransitBalanceToLastExistPS = con
                                                                   .prepareStatement("UPDATE contract_balance SET summa1=? WHERE cid=? AND yy=? AND mm=?");
        // The contract id never changes inside the loop, so it is bound once; the other parameters
        // are rebound for each row.
        updatePS.setInt(2, contractId);
        while (rs.next())
        {
            // incomingSaldo is null only while the first row is read. If the requested month has
            // no row, the first later row is treated as the starting point and its summa1 is not
            // updated.
            if (incomingSaldo != null)
            {
                updatePS.setBigDecimal(1, incomingSaldo);
                updatePS.setInt(3, rs.getInt(1));
                updatePS.setInt(4, rs.getInt(2));
                updatePS.executeUpdate();
                incomingSaldo = incomingSaldo.add(rs.getBigDecimal(4));
            }
            else
                incomingSaldo = rs.getBigDecimal(3).add(rs.getBigDecimal(4));
        }
        rs.close();
    }

    /**
     * Cached statements for getContractBalance: the exact-month lookup and the fallback lookup.
     * recycle also closes them.
     */
    private PreparedStatement getContractBalancePS1 = null;
    private PreparedStatement getContractBalancePS2 = null;
    /**
     * Получение баланса контракта за указанный период
     */
    public ContractBalance getContractBalance(int contractId, int yy, int mm) throws BGException
    {
        try
        {
            ContractBalance result = new ContractBalance();
            PreparedStatement ps;
            ResultSet rs;
            ps = getContractBalancePS1;
            if (ps == null)
                ps = getContractBalancePS1 = con
                                                     .prepareStatement("SELECT summa1, summa2, summa3, summa4 FROM contract_balance WHERE cid=? AND yy=? AND mm=?");
            ps.setInt(1, contractId);
            ps.setInt(2, yy);
            ps.setInt(3, mm);
            rs = ps.executeQuery();
            // An exact row for the month is used as stored, with the requested year and month.
            if (rs.next())
            {
                result.setIncomingSaldo(rs.getBigDecimal(1));
                result.setPayments(rs.getBigDecimal(2));
                result.setAccounts(rs.getBigDecimal(3));
                result.setCharges(rs.getBigDecimal(4));
                result.setYear(yy);
                result.setMonth(mm);
                rs.close();
            }
            else
            {
                // Fallback: the newest row at or before the requested month. The result then
                // carries that row's own year and month, so asking for month 5 when the latest row
                // is month 2 returns month 2's sums labelled as month 2.
                rs.close();
                ps = getContractBalancePS2;
                if (ps == null)
                    ps = getContractBalancePS2 = con
                                                         .prepareStatement("SELECT summa1, summa2, summa3, summa4, yy, mm FROM contract_balance WHERE cid=? AND ((yy*12) + mm)<=((?*12) + ?) ORDER BY yy DESC, mm DESC LIMIT 1");
                ps.setInt(1, contractId);
                ps.setInt(2, yy);
                ps.setInt(3, mm);
                rs = ps.executeQuery();
                if (rs.next())
                {
                    result.setIncomingSaldo(rs.getBigDecimal(1));
                    result.setPayments(rs.getBigDecimal(2));
                    result.setAccounts(rs.getBigDecimal(3));
                    result.setCharges(rs.getBigDecimal(4));
                    result.setYear(rs.getInt(5));
                    result.setMonth(rs.getInt(6));
                }
                else
                {
                    // With no row at or before the month, all four sums are zero and the requested
                    // period is kept.
                    result.setIncomingSaldo(BigDecimal.ZERO);
                    result.setPayments(BigDecimal.ZERO);
                    result.setAccounts(BigDecimal.ZERO);
                    result.setCharges(BigDecimal.ZERO);
                    result.setYear(yy);
                    result.setMonth(mm);
                }
                rs.close();
            }
            // The reserve is attached only when the requested period is the current month on the
            // server clock; Calendar.MONTH is zero-based, hence the +1.
            if (ReserveDao.flagReserve)
            {
                Calendar cal = Calendar.getInstance();
                if ((cal.get(Calendar.YEAR) == yy) && ((cal.get(Calendar.MONTH) + 1) == mm))
                {
                    result.setReserve(getReservDao().getReserveSum(contractId));
                }
            }
            return result;
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Returns an empty list for cid < 1.
     */
    public List<ContractBalance> getContractBalanceList(int cid, Period period) throws BGException
    {
        List<ContractBalance> list = new ArrayList<>();
        if (cid < 1)
            return list;

        try
        {
            ContractBalance balance;
            Calendar d1 = null, d2 = null;
            Calendar d0 = new GregorianCalendar();

            // A missing period, or a missing bound in it, defaults to the current date, so with no
            // period the list covers only the current month.
            if (period != null)
            {
                d1 = period.getDateFromCalendar();
                d2 = period.getDateToCalendar();
            }
            if (d1 == null)
                d1 = (Calendar) d0.clone();
            if (d2 == null)
                d2 = (Calendar) d0.clone();
            int i = 1;
            int y1, y2, m1, m2;
            y1 = d1.get(Calendar.YEAR);
            y2 = d2.get(Calendar.YEAR);
            m1 = d1.get(Calendar.MONTH) + 1;
            m2 = d2.get(Calendar.MONTH) + 1;
            // The four OR branches cover: whole years strictly between the bounds; the first year
            // from m1 when the years differ; the last year up to m2 when they differ; and months
            // m1 through m2 when both years are equal. Example: y1=y2=5, m1=3, m2=6 matches only
            // the last branch and returns months 3 to 6. If m1 > m2 in the same year, nothing
            // matches.
            String query = "SELECT mm, yy, summa1, summa2, summa3, summa4 FROM contract_balance WHERE cid=? " +
                           " AND ( ( yy>? AND yy<? ) OR ( yy=? AND yy<>? AND mm>=? ) OR ( yy<>? AND yy=? AND mm<=? ) OR ( yy=? AND yy=? AND mm>=? AND mm<=? ) ) ORDER BY yy, mm";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
            // The thirteen binds must follow the placeholder order of the query exactly; i runs
            // from 1 to 13.
            ps.setInt(i++, cid);
            ps.setInt(i++, y1);
            ps.setInt(i++, y2);
            ps.setInt(i++, y1);
            ps.setInt(i++, y2);
            ps.setInt(i++, m1);
            ps.setInt(i++, y1);
            ps.setInt(i++, y2);
            ps.setInt(i++, m2);
            ps.setInt(i++, y1);
            ps.setInt(i++, y2);
            ps.setInt(i++, m1);
            ps.setInt(i++, m2);
            try (ResultSet rs = ps.executeQuery())
            {
            while (rs.next())
            {
                balance = new ContractBalance();
                balance.setIncomingSaldo(rs.getBigDecimal("summa1"));
                balance.setPayments(rs.getBigDecimal("summa2"));
                balance.setAccounts(rs.getBigDecimal("summa3"));
                balance.setCharges(rs.getBigDecimal("summa4"));
                balance.setYear(rs.getInt("yy"));
                balance.setMonth(rs.getInt("mm"));
                list.add(balance);
            }
            }
            }
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
        return list;
    }

    /**
     * Cached statements for getBalance: the exact-month lookup and the fallback lookup, closed by
     * recycle.
     */
    private PreparedStatement getBalancePS1 = null;
    private PreparedStatement getBalancePS2 = null;
    /**
     * Получение значения исходящего сальдо за указанный период
     */
    public BigDecimal getBalance(int contractId, int yy, int mm) throws BGException
    {
        try
        {
            BigDecimal result = null;
            PreparedStatement ps;
            ResultSet rs;
            ps = getBalancePS1;
            if (ps == null)
                ps = getBalancePS1 = con
                                             .prepareStatement("SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? AND yy=? AND mm=?");
            ps.setInt(1, contractId);
            ps.setInt(2, yy);
            ps.setInt(3, mm);
            rs = ps.executeQuery();
            // The closing saldo of the exact month is used when that row exists. Otherwise the
            // closing saldo of the newest earlier month applies, because months without a row
            // inherit the last known balance. When no row exists at all, the result is zero.
            if (rs.next())
            {
                result = rs.getBigDecimal(1);
                rs.close();
            }
            else
            {
                rs.close();
                ps = getBalancePS2;
                if (ps == null)
                    ps = getBalancePS2 = con
                                                 .prepareStatement("SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? AND ((yy*12) + mm)<=((?*12) + ?) ORDER BY yy DESC, mm DESC LIMIT 1");
                ps.setInt(1, contractId);
                ps.setInt(2, yy);
                ps.setInt(3, mm);
                rs = ps.executeQuery();
                if (rs.next())
                    result = rs.getBigDecimal(1);
                else
                    result = BigDecimal.ZERO;
                rs.close();
            }
            // Unlike getContractBalance, which reports the reserve separately, this method
            // subtracts the reserve from the saldo, and only for the current calendar month.
            if (!ReserveDao.flagReserve)
                return result;
            Calendar cal = Calendar.getInstance();
            if ((cal.get(Calendar.YEAR) == yy) && ((cal.get(Calendar.MONTH) + 1) == mm))
                return result.subtract(getReservDao().getReserveSum(contractId));
            return result;
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Установка значений на лицевом счету контракта за период
     */
    public void setContractAccount(int cid, int yy, int mm, int serviceId, BigDecimal summa) throws SQLException
    {
        // The scale check sits outside the try so the IllegalArgumentException is not turned into
        // an SQLException by the catch-all handler below.
        if (summa.scale() > 5)
            throw new IllegalArgumentException("Only 5 scaled values!");
        try
        {
            PreparedStatement ps = setAccountPS;
            if (ps == null)
                ps = setAccountPS = con.prepareStatement("UPDATE contract_account SET summa=? WHERE cid=? AND sid=? AND yy=? AND mm=?");
            ps.setBigDecimal(1, summa);
            ps.setInt(2, cid);
            ps.setInt(3, serviceId);
            ps.setInt(4, yy);
            ps.setInt(5, mm);
            // This method overwrites the sum instead of adding to it and inserts when the row is
            // missing; it does not touch contract_balance.
            if (ps.executeUpdate() == 0)
                insertContractAccount(cid, yy, mm, serviceId, summa);
        }
        catch (Exception ex)
        {
            // Every failure, including unchecked ones raised during the update or insert, reaches
            // the caller as an SQLException, while existing SQLExceptions pass through unchanged.
            throw ex instanceof SQLException ? (SQLException) ex : new SQLException(ex);
        }
    }

    /**
     * Closes each cached statement and nulls its field, so the DAO can be reused afterwards and
     * will prepare statements again on demand. A close failure is logged, not thrown.
     */
    @Override
    public void recycle()
    {
        try
        {
            if (addAccountPS != null)
            {
                addAccountPS.close();
                addAccountPS = null;
            }
            if (setAccountPS != null)
            {
                setAccountPS.close();
                setAccountPS = null;
            }
            if (insertAccountPS != null)
            {
                insertAccountPS.close();
                insertAccountPS = null;
            }
            if (addBalanceAccountPS != null)
            {
                addBalanceAccountPS.close();
                addBalanceAccountPS = null;
            }
            if (getBalanceAccountPS != null)
            {
                getBalanceAccountPS.close();
                getBalanceAccountPS = null;
            }
            if (getBalancePS1 != null)
            {
                getBalancePS1.close();
                getBalancePS1 = null;
            }
            if (getBalancePS2 != null)
            {
                getBalancePS2.close();
                getBalancePS2 = null;
            }
            if (getContractBalancePS1 != null)
            {
                getContractBalancePS1.close();
                getContractBalancePS1 = null;
            }
            if (getContractBalancePS2 != null)
            {
                getContractBalancePS2.close();
                getContractBalancePS2 = null;
            }
            if (getIncomingSaldoPS != null)
            {
                getIncomingSaldoPS.close();
                getIncomingSaldoPS = null;
            }
            if (insertBalanceAccountPS != null)
            {
                insertBalanceAccountPS.close();
                insertBalanceAccountPS = null;
            }
            if (selectTransitBalanceToLastExistPS != null)
            {
                selectTransitBalanceToLastExistPS.close();
                selectTransitBalanceToLastExistPS = null;
            }
            if (updateBalanceAccountPS != null)
            {
                updateBalanceAccountPS.close();
                updateBalanceAccountPS = null;
            }
            if (updateTransitBalanceToLastExistPS != null)
            {
                updateTransitBalanceToLastExistPS.close();
                updateTransitBalanceToLastExistPS = null;
            }
        }
        catch (SQLException ex)
        {
            logger.error( ex.getMessage(), ex);
        }
    }

    /**
     * Closing releases only the cached statements; the connection stays open for its owner.
     */
    @Override
    public void close() throws BGException{
        recycle();
    }

    /**
     * Lists the charge rows of the contract and of the contracts that ContractUtils selects for
     * the given members value, limited to the months of the period, and totals their summa in the
     * SearchResult.
     */
    public SearchResult<ContractAccount> getContractAccountList(int contractId, Period period, int members) throws BGException
    {
        SearchResult<ContractAccount> searchResult = new SearchResult<ContractAccount>();
        List<ContractAccount> list = searchResult.getList();

        String cids = ContractUtils.getCidsStringForQuery(contractId, members, con);
        String whereBalanceAccount = "";

        // Each result row's date is this template with its month and year replaced. Setting day 1
        // first keeps a date such as the 31st from rolling into the next month when a shorter
        // month is set.
        Calendar baseDate = Calendar.getInstance();

        baseDate.set(Calendar.DAY_OF_MONTH, 1);
        ru.seltevo.common.TimeUtils.clear_HOUR_MIN_MIL_SEC(baseDate);

        // When ContractUtils returns null, the result is an empty list with a zero sum and no
        // query is run.
        if (cids == null)
        {
            searchResult.setSum(BigDecimal.ZERO);
            return searchResult;
        }

        if (period != null)
        {
            // A missing bound defaults to the current moment.
            Calendar date1 = period.getDateFromCalendar() != null ? period.getDateFromCalendar() : Calendar.getInstance();
            Calendar date2 = period.getDateToCalendar() != null ? period.getDateToCalendar() : Calendar.getInstance();
            String mmyy = "";

            // When the bounds are equal or reversed, only date1's month is selected. Otherwise
            // there is one clause per month, from date1's month through date2's month.
            if (date1.equals(date2) || date1.after(date2))
                mmyy += (mmyy.equals("") ? "" : " OR " ) + " ( yy=" + (date1.get(Calendar.YEAR)) + " AND mm=" + (date1.get(Calendar.MONTH) + 1) + " ) ";
            else
            {
                // Months are compared as year*12+month. Example: from month 11 of year 5 to month
                // 2 of year 6 produces clauses for (5,11), (5,12), (6,1) and (6,2). The loop
                // advances date1 itself.
                while (date1.get(Calendar.YEAR) * 12 + date1.get(Calendar.MONTH) <= date2.get(Calendar.YEAR) * 12 + date2.get(Calendar.MONTH))
                {
                    mmyy += (mmyy.equals("") ? "" : " OR ") + " ( yy=" + (date1.get(Calendar.YEAR)) + " AND mm=" + (date1.get(Calendar.MONTH) + 1) + " ) ";
                    date1.add(Calendar.MONTH, 1);
                }
            }

            if (Utils.notEmptyString(mmyy))
                whereBalanceAccount = " AND ( " + mmyy + " )";
        }

        // With no period, whereBalanceAccount stays empty and all months of the selected contracts
        // are returned.
        String query = "SELECT * FROM " + TABLE_CONTRACT_ACCOUNT +" AS ac WHERE cid IN (" + cids + ")"
                       + whereBalanceAccount + " ORDER BY yy, mm";

        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery();)
        {
            BigDecimal all = BigDecimal.ZERO;
            while(rs.next())
            {
                BigDecimal sum = rs.getBigDecimal("summa");
                Calendar date = (Calendar) baseDate.clone();
                date.set(Calendar.MONTH, rs.getInt("mm") - 1);
                date.set(Calendar.YEAR, rs.getInt("yy"));

                list.add(new ContractAccount(rs.getInt("cid"), date.getTime(), sum, rs.getInt("sid")) );
                all = all.add(sum);
            }
            searchResult.setSum(all);
        }
        catch(SQLException e)
        {
            throw new BGException(e);
        }
        return searchResult;
    }

    /**
     * Returns the detail rows of one contract and service, ordered by date_from and then date_to.
     * When totalSum is given, its value receives the sum of their sum column, and stays zero when
     * no row matches.
     */
    public List<ContractAccountDetail> getContractAccountDetailList(int contractId, int serviceId, Period period, Holder<BigDecimal> totalSum) throws BGException
    {
        List<ContractAccountDetail> list = new ArrayList<ContractAccountDetail>();

        // With a period, a row matches when its range overlaps the period; a NULL date_from or
        // date_to counts as unbounded on that side.
        String query = "SELECT * FROM " + TABLE_CONTRACT_ACCOUNT_DETAIL +" AS ac WHERE contract_id=? AND service_id=?"
                       + (period != null ? " AND (date_to IS NULL OR date_to>=?) AND (date_from IS NULL OR date_from<=?)" : "") + " ORDER BY date_from, date_to";
        try(PreparedStatement ps = con.prepareStatement(query);)
        {
            ps.setInt(1, contractId);
            ps.setInt(2, serviceId);
            if (period != null)
            {
                ps.setTimestamp(3, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
                ps.setTimestamp(4, TimeUtils.convertDateToTimestamp(period.getDateTo()));
            }

            BigDecimal sum = BigDecimal.ZERO;

            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                ContractAccountDetail contractAccountDetail = new ContractAccountDetail();
                contractAccountDetail.setContractId(contractId);
                contractAccountDetail.setServiceId(serviceId);
                contractAccountDetail.setEntityId(rs.getInt("entity_id"));
                contractAccountDetail.setPeriod(new Period(rs.getTimestamp("date_from"), rs.getTimestamp("date_to")));
                contractAccountDetail.setTitle(rs.getString("title"));
                contractAccountDetail.setCost(rs.getBigDecimal("cost"));
                contractAccountDetail.setAmount(rs.getBigDecimal("amount"));
                contractAccountDetail.setSum(rs.getBigDecimal("sum"));
                list.add(contractAccountDetail);
                sum = sum.add(contractAccountDetail.getSum());
            }

            if (totalSum != null)
                totalSum.value = sum;
        }
        catch(SQLException e)
        {
            throw new BGException(e);
        }
        return list;
    }

    /**
     * Deletes detail rows lying strictly inside the period, because both comparisons are
     * exclusive, for services whose module id is moduleId. Rows that touch a bound or have a NULL
     * date are kept, since SQL comparisons with NULL are not true.
     */
    public void removeContractAccountDetail(int contractId, Period period, int moduleId) throws SQLException
    {
        try (PreparedStatement deletePreparedStatement = con.prepareStatement("DELETE FROM " + TABLE_CONTRACT_ACCOUNT_DETAIL + " WHERE contract_id=?" +
            " AND date_from>? AND date_to<? AND service_id IN (SELECT id FROM service WHERE mid=?) "))
        {
        deletePreparedStatement.setInt(1, contractId);
        deletePreparedStatement.setTimestamp(2, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
        deletePreparedStatement.setTimestamp(3, TimeUtils.convertDateToTimestamp(period.getDateTo()));
        deletePreparedStatement.setInt(4, moduleId);
        deletePreparedStatement.executeUpdate();
        }
    }

    /**
     * sids is a comma-separated id list; each parsed id gets its own placeholder in the IN clause,
     * bound after cid, yy and mm.
     */
    public void removeContractAccount(int cid, int yy, int mm, String sids) throws SQLException
    {
        List<Integer> sidList = parseIdList(sids);
        try (PreparedStatement delAccountPS = con.prepareStatement("DELETE FROM contract_account WHERE cid=? AND yy=? AND mm=? AND sid IN (" + placeholders(sidList.size()) + ") "))
        {

        delAccountPS.setInt(1, cid);
        delAccountPS.setInt(2, yy);
        delAccountPS.setInt(3, mm);
        int index = 4;
        for (Integer sid : sidList)
            delAccountPS.setInt(index++, sid);
        delAccountPS.executeUpdate();
        }
    }

    /**
     * Splits on commas, trims each entry and skips blank ones, so " 3, ,7" gives [3, 7]; a
     * non-numeric entry throws NumberFormatException.
     */
    private static List<Integer> parseIdList(String ids)
    {
        List<Integer> result = new ArrayList<>();
        for (String id : ids.split(","))
        {
            String value = id.trim();
            if (!value.isEmpty())
                result.add(Integer.parseInt(value));
        }
        return result;
    }

    /**
     * Builds the IN-list markers, for example count 3 gives "?,?,?".
     */
    private static String placeholders(int count)
    {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * Deletes one month's charges for the listed services, optionally limited to the given
     * contracts and to contracts whose group bits intersect groupMask.
     */
    public void removeContractAccount(int yy, int mm, Set<Integer> cids, String sids,long groupMask) throws BGException
    {
        // A blank service list is refused rather than producing an IN clause without ids.
        if(Utils.isBlankString(sids))
            throw new BGException(" sids is empty " );

        String sql = "DELETE FROM " + TABLE_CONTRACT_ACCOUNT;

        // Group filtering needs columns from the contract table, so the delete joins it only when
        // a positive mask is given.
        if (groupMask > 0)
        {
            sql += " USING " + TABLE_CONTRACT_ACCOUNT + " LEFT JOIN contract ON contract.id = contract_account.cid";
        }

        List<Integer> sidList = parseIdList(sids);
        sql += " WHERE yy=? AND mm=? AND sid IN (" + placeholders(sidList.size()) + ") ";
            // A null or empty cids set leaves out the contract filter, so every contract's charges
            // for that month and those services are deleted.
            if(Utils.notEmptyCollection(cids))
                sql += " AND cid IN (" + Utils.toString(cids) + ")";

        if (groupMask > 0)
        {
            // The mask test keeps contracts whose gr shares at least one set bit with groupMask.
            sql += " AND contract.gr & " + groupMask + " > 0  ";
        }

        try(PreparedStatement delAccountPS = con.prepareStatement(sql); )
        {
            delAccountPS.setInt(1, yy);
            delAccountPS.setInt(2, mm);
            // The service ids are bound from index 3, after yy and mm; the contract ids and mask
            // are inlined into the SQL.
            int index = 3;
            for (Integer sid : sidList)
                delAccountPS.setInt(index++, sid);
            delAccountPS.executeUpdate();
        }
        catch(SQLException e)
        {
            throw new BGException(e);
        }

    }

    /**
     * Inserts one detail row from the bean's fields. The bean's period must be present, and any
     * failure, including unchecked ones, is logged and rethrown as BGException.
     */
    public void addContractAccountDetail(ContractAccountDetail contractAccountDetail) throws BGException
    {
        String sql = "INSERT INTO " + TABLE_CONTRACT_ACCOUNT_DETAIL + " SET contract_id=?, service_id=?, entity_id=?, date_from=?, date_to=?, title=?, cost=?, amount=?, sum=?";

        try(PreparedStatement insertPreparedStatement = con.prepareStatement(sql);)
        {
            int parameterIndex = 1;
            Period period = contractAccountDetail.getPeriod();
            insertPreparedStatement.setInt(parameterIndex++, contractAccountDetail.getContractId());
            insertPreparedStatement.setInt(parameterIndex++, contractAccountDetail.getServiceId());
            insertPreparedStatement.setInt(parameterIndex++, contractAccountDetail.getEntityId());
            insertPreparedStatement.setTimestamp(parameterIndex++, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
            insertPreparedStatement.setTimestamp(parameterIndex++, TimeUtils.convertDateToTimestamp(period.getDateTo()));
            insertPreparedStatement.setString(parameterIndex++, contractAccountDetail.getTitle());
            insertPreparedStatement.setBigDecimal(parameterIndex++, contractAccountDetail.getCost());
            insertPreparedStatement.setBigDecimal(parameterIndex++, contractAccountDetail.getAmount());
            insertPreparedStatement.setBigDecimal(parameterIndex++, contractAccountDetail.getSum());
            insertPreparedStatement.executeUpdate();
        }
        catch(Exception ex)
        {
            logger.error(ex);
            throw new BGException(ex);
        }
    }
}
