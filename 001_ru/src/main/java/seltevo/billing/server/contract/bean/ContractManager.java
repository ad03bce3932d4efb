/*
 * Reads and updates rows of the contract table and builds tariff tree sets for a contract, all
 * over one JDBC connection that the caller hands in. One shared mapper turns each contract row
 * into a Contract bean, so every lookup fills the same fields. Two lookups keep their prepared
 * statement in a field and reuse it across calls. recycle, which close also calls, closes both of
 * these statements and clears the fields, so the next call prepares them again. Several lookups
 * print failures and return an empty list or null, others wrap them in BGException, and
 * updateContract logs them and rethrows them unchecked.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeSet;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.worker.Recyclable;

public class ContractManager
  implements Recyclable, AutoCloseable
{
    private static final Logger logger = LogManager.getLogger();
    /**
     * Kept for the object's whole life and shared by every statement made here; recycle and close
     * only release statements and leave the connection open.
     */
    private Connection con;
    public ContractManager(Connection con)
    {
        this.con = con;
    }

    /**
     * Returns the contracts whose ids appear in a comma-separated id string, in whatever order the
     * database yields them. A null, empty or non-matching string gives an empty list, and a query
     * failure is printed and leaves the rows read so far.
     */
    public List<Contract> getContracts(String idList)
    {
        List<Contract> result = new ArrayList<Contract>();
        try
        {
            if(idList == null || idList.isEmpty())
            {
                return result;
            }

            // the list is inlined into the query, so only numeric ids are accepted
            if(!idList.matches("[\\d\\s,-]+"))
            {
                // Example: "1, 2,3" passes the pattern and becomes IN ( 1, 2,3 ), while "1;2"
                // fails it and an empty list comes back with no query run.
                return result;
            }

            // The id string goes into the SQL text itself, so a new statement is prepared on each
            // call and closed by try-with-resources.
            String query = "SELECT * FROM contract WHERE id IN ( "+idList+" )";
            try(PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    result.add(getContractFromRS(rs));
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Cached statement for getContractById; it stays open until recycle closes it and sets the
     * field back to null.
     */
    private PreparedStatement getByIdPS = null;
    /**
     * Returns the contract with this id, or null when no row matches or the query fails. The first
     * call prepares and caches the statement, and later calls only rebind the id.
     */
    public Contract getContractById(int contractId)
    {
        Contract contract = null;

        try
        {
            PreparedStatement ps = getByIdPS;
            if(ps==null)
            {
                ps = getByIdPS = con.prepareStatement("SELECT * FROM contract WHERE id=?");
            }
            ps.setInt(1, contractId);
            ResultSet rs = ps.executeQuery();
            if(rs.next())
            {
                contract = getContractFromRS(rs);
            }
            rs.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return contract;
    }

    /**
     * Returns the contract with exactly this title, or null if none matches or the query fails;
     * LIMIT 1 means the loop runs at most once.
     */
    @Deprecated
    public Contract getContractByTitle(String title)
    {
        Contract result = null;

        try
        {
            String query = "SELECT * FROM contract WHERE title=? LIMIT 1";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, title);

            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                result = getContractFromRS(rs);
            }
            rs.close();
            ps.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches every contract whose title equals any entry of the list, in one query. A null or
     * empty list returns an empty list without touching the database. A title listed twice is
     * bound twice, but a matching row still comes back only once.
     */
    public List<Contract> getContractsByTitles(List<String> titles)
    {
        List<Contract> result = new ArrayList<Contract>();

        if(titles != null && !titles.isEmpty())
        {
            // WHERE false is a neutral start, so each repeated " OR title=?" can be appended with
            // no special first term; for three titles the text ends in "WHERE false  OR title=? OR
            // title=? OR title=?".
            String query = "SELECT * FROM contract WHERE false " + " OR title=?".repeat(titles.size());

            try (PreparedStatement ps = con.prepareStatement(query))
            {
                int len = titles.size();
                // JDBC parameters count from 1 while the list counts from 0, hence index - 1.
                for (int index = 1; index <= len; index++)
                {
                    ps.setString(index, titles.get(index - 1));
                }

                try (ResultSet rs = ps.executeQuery())
                {
                    while(rs.next())
                    {
                        result.add(getContractFromRS(rs));
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Maps the current row to a new Contract by column name, so any query passed here must select
     * all these columns (the callers use SELECT *). The int and long getters give 0 for SQL NULL,
     * and status_date is converted to a Calendar.
     */
    private Contract getContractFromRS(ResultSet rs) throws SQLException
    {
        Contract contract = new Contract();
        contract.setId(rs.getInt("id"));
        contract.setTitle(rs.getString("title"));
        contract.setPswd(rs.getString("pswd"));
        contract.setComment(rs.getString("comment"));
        contract.setBalanceMode(rs.getInt("mode"));
        contract.setBalanceLimit(rs.getBigDecimal("closesumma"));
        contract.setGroups(rs.getLong("gr"));
        contract.setFc(rs.getInt("fc"));
        contract.setParamGroup(rs.getInt("pgid"));
        contract.setDateFrom(rs.getDate("date1"));
        contract.setDateTo(rs.getDate("date2"));
        contract.setDel(rs.getInt("del"));
        contract.setSuperId(rs.getInt("scid"));
        contract.setDependSubList(rs.getString("sub_list"));
        contract.setSubMode(rs.getInt("sub_mode"));
        contract.setStatus(rs.getInt("status"));
        contract.setTitlePatternId(rs.getInt("title_pattern_id"));
        contract.setStatusDate(TimeUtils.convertDateToCalendar(rs.getDate("status_date")));
        contract.setDomainId(rs.getInt("domainId"));

        return contract;
    }

    /**
     * Shortcut for the full overload with both entity ids set to 0; the entity filter then reduces
     * to emid=0 AND eid=0, so only bindings not tied to an entity are kept.
     */
    public TariffTreeSet getRealtimeTariffTreeSet(int cid, java.util.Date date, String module, int mid, boolean useChache)
    {
        return getRealtimeTariffTreeSet(cid, date, module, mid, 0, 0, useChache);
    }

    @Deprecated
    public TariffTreeSet getRealtimeTariffTreeSet(int cid, Calendar time, String module, int mid, boolean useChache)
    {
        return getRealtimeTariffTreeSet(cid, time.getTime(), module, mid, 0, 0, useChache);
    }

    /**
     * Cached statement for the full getRealtimeTariffTreeSet overload; recycle closes it and
     * resets it.
     */
    private PreparedStatement getRealtimeTariffTreeSetPS = null;
    @Deprecated
    public TariffTreeSet getRealtimeTariffTreeSet(int cid, Calendar time, String module, int mid, int emid, int eid, boolean useChache)
    {
        return getRealtimeTariffTreeSet(cid, time.getTime(), module, mid, emid, eid, useChache);
    }

    /**
     * Builds a TariffTreeSet from every tariff tree bound to the contract that has not ended
     * before the given time. Trees come both from tariff plans (contract_tariff joined to
     * tariff_plan) and from direct links. The start date is never checked, so bindings that begin
     * later are included. Returns null if anything fails.
     */
    public TariffTreeSet getRealtimeTariffTreeSet(int cid, java.util.Date time, String module, int mid, int emid, int eid, boolean useChache)
    {
        TariffTreeSet result = null;
        try
        {
            TariffTreeBuilder ttb = new TariffTreeBuilder(con);
            result = new TariffTreeSet(module, mid, ttb, cid, useChache);

            PreparedStatement ps = getRealtimeTariffTreeSetPS;
            if (ps==null)
            {
                // Rows are sorted by emid and then eid, both descending, so entity-specific
                // bindings come before the general 0/0 ones. Among equal entities, direct links
                // (constant 0) come before plan bindings (constant 1), and then lower pos comes
                // first. For example, emid=5 with eid=2 selects the general rows and the 5/2 rows,
                // and the 5/2 rows come first.
                String query = "SELECT tree_id, date1, date2, emid, eid, 1, pos FROM contract_tariff"
                  + " INNER JOIN tariff_plan ON contract_tariff.tpid=tariff_plan.id"
                  + " WHERE cid=? AND ((emid=0 AND eid=0) OR (emid=? AND eid=?)) AND ( isNull(date2) OR date2='0000-00-00' OR date2>=? )"
                  + " UNION SELECT tree_id, date1, date2, emid, eid, 0, pos FROM contract_tree_link WHERE cid=? AND ((emid=0 AND eid=0) OR (emid=? AND eid=?)) AND (date2 IS NULL OR date2>=?)"
                  + " ORDER BY 4 DESC, 5 DESC, 6 ASC, 7 ASC";
                ps = getRealtimeTariffTreeSetPS = con.prepareStatement(query);
            }

            // The same date bounds both halves of the UNION, so parameters 4 and 8 get one value,
            // just as cid and the entity ids are bound twice.
            java.sql.Date dt = TimeUtils.convertDateToSqlDate(time);
            ps.setInt(1, cid);
            ps.setInt(2, emid);
            ps.setInt(3, eid);
            ps.setDate(4, dt);
            ps.setInt(5, cid);
            ps.setInt(6, emid);
            ps.setInt(7, eid);
            ps.setDate(8, dt);

            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                int treeId = rs.getInt(1);
                java.util.Date dateFrom = rs.getDate(2);
                java.util.Date dateTo = rs.getDate(3);
                int _emid = rs.getInt(4);
                int _eid = rs.getInt(5);
                result.addTariffTree(treeId, _emid, _eid, dateFrom, dateTo);
            }
            rs.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // A set partly filled before the failure is dropped, so callers get null instead of an
            // incomplete set.
            result = null;
        }

        return result;
    }

    /**
     * Возвращает набор триффных схем для контракта на выбранный день.
     */
    @Deprecated
    public TariffTreeSet getTariffTreeSetForDay(int contractId, Calendar time, String module, int moduleId, boolean useChache)
    {
        // The instant is read in the calendar's own time zone, so the chosen day is the one the
        // calendar shows rather than the day in the JVM default zone.
        LocalDate localDate = LocalDateTime.ofInstant(time.toInstant(), time.getTimeZone().toZoneId()).toLocalDate();
        return getTariffTreeSetForDay(contractId, localDate, module, moduleId, useChache);
    }

    /**
     * Builds a TariffTreeSet from every binding that covers the given day, taken from both plans
     * and direct links. There is no filter on entity ids, so bindings for all entities are
     * included. A new statement is prepared on each call, and the result is null on any failure.
     */
    public TariffTreeSet getTariffTreeSetForDay(int contractId, LocalDate time, String module, int moduleId, boolean useChache)
    {
        TariffTreeSet result = null;

        try
        {
            // класс для создания деревьев и строк
            TariffTreeBuilder ttb = new TariffTreeBuilder(con);

            // сделать класс с набором деревьев
            result = new TariffTreeSet(module, moduleId, ttb, contractId, useChache);

            // получить все привязки в периоде времени
            java.sql.Date day = TimeUtils.convertLocalDateToSqlDate(time);

            // A binding covers the day when its start is empty or on or before the day, and its
            // end is empty or on or after it; plan rows also treat '0000-00-00' as empty. Example:
            // a binding from the 1st to the 10th matches the 10th but not the 11th. The ORDER BY
            // is the same as in getRealtimeTariffTreeSet.
            String query = "SELECT tree_id, date1, date2, emid, eid, 1, pos FROM contract_tariff"
                + " INNER JOIN tariff_plan ON contract_tariff.tpid=tariff_plan.id"
                + " WHERE cid=? AND ( isNull(date1) OR date1='0000-00-00' OR date1<=? ) AND ( isNull(date2) OR date2='0000-00-00' OR date2>=? )"
                + " UNION SELECT tree_id, date1, date2, emid, eid, 0, pos FROM contract_tree_link WHERE cid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)"
                + " ORDER BY 4 DESC, 5 DESC, 6 ASC, 7 ASC";

            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, contractId);
                ps.setDate(2, day);
                ps.setDate(3, day);
                ps.setInt(4, contractId);
                ps.setDate(5, day);
                ps.setDate(6, day);

                try (ResultSet rs = ps.executeQuery())
                {
                    while(rs.next())
                    {
                        int treeId = rs.getInt(1);
                        java.util.Date dateFrom = rs.getDate(2);
                        java.util.Date dateTo = rs.getDate(3);
                        int emid = rs.getInt(4);
                        int eid = rs.getInt(5);

                        result.addTariffTree(treeId, emid, eid, dateFrom, dateTo);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Returns the contracts whose scid equals the given id, sorted by title; unlike the
     * two-argument form, failures are wrapped in BGException rather than printed.
     */
    public List<Contract> getSubContracts(int contractId)
      throws BGException
    {
        List<Contract> result = new ArrayList<Contract>();

        String query = "SELECT * FROM contract WHERE scid=? ORDER BY title";
        try
        {
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, contractId);

                try (ResultSet rs = ps.executeQuery())
                {
                    while(rs.next())
                    {
                        result.add(getContractFromRS(rs));
                    }
                }
            }
        }
        catch(Exception ex)
        {
            throw new BGException(ex);
        }


        return result;
    }

    /**
     * True when contract subcid has cid as its scid; the bind order puts subcid into id and cid
     * into scid.
     */
    public boolean isSubContract(int cid, int subcid)
      throws BGException
    {
        boolean result = false;
        try
        {
            String query = "SELECT * FROM contract WHERE id=? AND scid=?";
            PreparedStatement ps = con.prepareStatement(query);

            ps.setInt(1, subcid);
            ps.setInt(2, cid);

            ResultSet rs = ps.executeQuery();
            if(rs.next())
            {
                result = true;
            }
            rs.close();
            ps.close();
        }
        catch(Exception e)
        {
            throw new BGException(e);
        }
        return result;
    }

    /**
     * Same as the one-argument form but also filters on sub_mode; errors are printed, and the rows
     * read so far are returned.
     */
    public List<Contract> getSubContracts(int cid, int subMode)
    {
        List<Contract> result = new ArrayList<Contract>();

        try
        {
            String query = "SELECT * FROM contract WHERE scid=? AND sub_mode=? ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);

            ps.setInt(1, cid);
            ps.setInt(2, subMode);

            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                result.add(getContractFromRS(rs));
            }
            rs.close();
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Обновляет время последнего изменения 'last_tariff_change'.
     */
    @Deprecated
    public void updateLastTariffChange(int cid)
    {
        try
        {
            // NOW() takes the database server's clock rather than the JVM's; errors are only
            // printed.
            PreparedStatement ps = con.prepareStatement("UPDATE contract SET last_tariff_change=NOW() WHERE id=?");
            ps.setInt(1, cid);
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Обновление договора
     */
    public void updateContract(Contract contract)
    {
        // A null contract is ignored without any error. A database failure is logged and rethrown
        // unchecked, so callers do see failed updates.
        if (contract != null)
        {
            try
            {
                int index = 1;
                PreparedStatement ps = null;
                StringBuilder query = new StringBuilder();

                query.append("UPDATE ");
                query.append("contract");
                // The order of placeholders fixes the order of the setter calls below: 18 SET
                // columns and then id, 19 parameters in all. A column added to one list must be
                // added at the same position in the other.
                query.append(" SET gr=?, title=?, title_pattern_id=?, pswd=?, date1=?, date2=?,");
                query.append(" mode=?, closesumma=?, pgid=?, fc=?, comment=?, del=?,");
                query.append(" scid=?, sub_list=?, sub_mode=?, status=?, status_date=?, domainId=? WHERE id=?");

                ps = con.prepareStatement(query.toString());
                ps.setLong(index++, contract.getGroups());
                ps.setString(index++, contract.getTitle());
                ps.setInt(index++, contract.getTitlePatternId());
                ps.setString(index++, contract.getPswd());
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(contract.getDateFrom()));
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(contract.getDateTo()));
                ps.setInt(index++, contract.getBalanceMode());
                ps.setBigDecimal(index++, contract.getBalanceLimit());
                ps.setInt(index++, contract.getParamGroup());
                ps.setInt(index++, contract.getFc());
                ps.setString(index++, contract.getComment());
                ps.setInt(index++, contract.getDel());
                ps.setInt(index++, contract.getSuperId());
                ps.setString(index++, contract.getDependSubList());
                ps.setInt(index++, contract.getSubMode());
                ps.setInt(index++, contract.getStatus());
                ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(contract.getStatusDate()));
                ps.setInt(index++, contract.getDomainId());
                ps.setInt(index++, contract.getId());

                ps.executeUpdate();
                ps.close();
            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Установка группы договору
     */
    public void addContractGroup(int cid, int groupId)
      throws BGException
    {
        try
        {
            // Sets bit groupId of gr inside the database without reading the row first; for
            // groupId 3 the row's gr gains the bit worth 8, and a bit that is already set stays
            // set.
            PreparedStatement ps = con.prepareStatement("UPDATE contract SET gr=gr|(1<<?) WHERE id=?");
            ps.setInt(1, groupId);
            ps.setInt(2, cid);
            ps.executeUpdate();
            ps.close();
        }
        catch(SQLException ex)
        {
            throw new BGException("error add contract group", ex);
        }
    }


    public void deleteContractGroup(int cid, long groupId)
      throws BGException
    {
        try
        {
            // Clears that same bit with gr & ~(1<<groupId); clearing a bit that is not set leaves
            // gr unchanged.
            PreparedStatement ps = con.prepareStatement("UPDATE contract SET gr=gr&~(1<<?) WHERE id=?");
            ps.setLong(1, groupId);
            ps.setInt(2, cid);
            ps.executeUpdate();
            ps.close();
        }
        catch(SQLException ex)
        {
            throw new BGException("error delete contract group", ex);
        }
    }

    /**
     * Closes both cached statements and nulls their fields, so the next getContractById or full
     * getRealtimeTariffTreeSet call prepares a fresh statement.
     */
    @Override
    public void recycle()
    {
        try
        {
            if (getByIdPS!=null)
            {
                getByIdPS.close();
                getByIdPS = null;
            }

            if (getRealtimeTariffTreeSetPS!=null)
            {
                getRealtimeTariffTreeSetPS.close();
                getRealtimeTariffTreeSetPS = null;
            }
        }
        catch (SQLException ex)
        {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Maps each pgid value to the number of contracts that carry it, counted by the database in
     * one GROUP BY query.
     */
    public Map<Integer, Integer> getContractParameterGroupCountMap()
      throws BGException
    {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        try
        {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT pgid, COUNT(*) FROM contract GROUP BY pgid");
            while(rs.next())
            {
                map.put(rs.getInt(1), rs.getInt(2));
            }
            rs.close();
            st.close();
        }
        catch(SQLException ex)
        {
            throw new BGException(ex);
        }
        return map;
    }

    /**
     * True when the contract has at least one row for serviceId whose period covers the date. The
     * start is inclusive, and the end is inclusive or open. count(*) always yields one row, so the
     * loop runs exactly once.
     */
    public boolean checkContractService(int contractId, int serviceId, java.util.Date date)
      throws BGException
    {
        boolean result = false;
        try
        {
            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
            // In MySQL syntax, || acts as OR here, so a null date2 counts as an open end.
            String query = "SELECT count(*) FROM contract_service WHERE cid=? AND sid=? AND date1<=? AND ( isNull( date2 ) || date2 >=? )";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, contractId);
            ps.setInt(2, serviceId);
            ps.setDate(3, sqlDate);
            ps.setDate(4, sqlDate);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                result = rs.getInt(1) > 0;
            }

            rs.close();
            ps.close();
        }
        catch(SQLException ex)
        {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Lets the manager be used in try-with-resources; like recycle, it releases only the cached
     * statements.
     */
    @Override
    public void close()
    {
        recycle();
    }
}
