/*
 * Reads and writes contract parameter values of several kinds (references to another contract,
 * single and multi-select lists, addresses, phones) with plain SQL over the JDBC connection handed
 * to the constructor. When a parameter's history flag is set, it also appends a row to the
 * matching "_log" table. A static map of history flags is shared by all instances and filled in
 * one scan of contract_parameters_pref; a per-instance map of parameter preferences gives each
 * parameter's type, and the type picks the table for generic deletes and history reads. A
 * multi-select value is stored both as item rows and as one summary row, and every writer that
 * changes items then rebuilds the summary from the items. Title changes in list directories are
 * pushed to affected contracts by one-thread background executors that use pooled connections, and
 * statements cached by createPs stay open until close().
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ListParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.MultiListParamValues;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamItem;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

@Deprecated
public class ContractParameterManager implements AutoCloseable {
    /**
     * Parameter id to history flag, shared by every instance and thread. It is volatile so that a
     * map swapped in by resetParametersHistoryMap is seen by other threads at once. Entries are
     * only added by checkParameterHistoryLogging, which loads all parameters together, and are
     * dropped only by a reset.
     */
    private static volatile Map<Integer, Boolean> PARAMETERS_HISTORY = new ConcurrentHashMap<>();

    /**
     * Parameter id to preference, created on first use in getParamPref and never cleared, so one
     * instance keeps seeing the type it first read for a parameter. It is a plain HashMap, not the
     * concurrent map used for history flags.
     */
    private Map<Integer, ContractParameterPref> parameterIdTypeMap = null;
    /**
     * Connection for nearly every query here. close() does not close it, so the caller keeps
     * ownership. updateMultiListParamLog and the background propagation tasks use pooled
     * connections instead.
     */
    protected Connection con;
    /**
     * SQL text to prepared statement. Only createPs fills it, and only deleteParamForContract
     * calls createPs; the statements stay open until close().
     */
    private Map<String, PreparedStatement> psCache = new HashMap<>();

    /**
     * No query runs here. The connection must stay open for as long as this manager and its cached
     * statements are used.
     */
    public ContractParameterManager(Connection con) {
        this.con = con;
    }

    /**
     * The map is replaced rather than cleared, so the next lookup for any parameter misses and
     * rescans contract_parameters_pref. Flag changes made in that table are seen only after this
     * call.
     */
    public static void resetParametersHistoryMap() {
        PARAMETERS_HISTORY = new ConcurrentHashMap<>();
    }

    // возвращает - true если у параметра задан признак "Вести историю"
    private boolean checkParameterHistoryLogging(int pid) {
        // Uses the instance connection. The overload that takes a connection exists so that
        // background tasks can check the flag over their own pooled connection.
        return checkParameterHistoryLogging(con, pid);
    }

    /**
     * On a miss, one query reads the flags of every parameter and caches them all, so later
     * lookups for other parameters need no query. Example: a row with id 5 and flags 3 gives 3 & 1
     * = 1, so 5 maps to true; flags 2 gives false. A parameter with no row returns false and is
     * not cached, so each later lookup for it rescans the table.
     */
    private boolean checkParameterHistoryLogging(Connection con, int pid) {
        boolean result = false;

        Boolean cached = PARAMETERS_HISTORY.get(pid);
        if (cached != null) {
            result = cached;
        } else {
            try {
                //Карта для заполнения данных
                Map<Integer, Boolean> historyMap = new HashMap<>();

                try (Statement st = con.createStatement();
                     ResultSet rs = st.executeQuery("SELECT id, flags FROM contract_parameters_pref")) {
                    while (rs.next()) {
                        int id = rs.getInt(1);
                        // бит 1 во флагах - признак ведения истории
                        boolean has = (rs.getInt(2) & 1) > 0;
                        // The result is taken while scanning, because the method does not read the
                        // shared map again after filling it.
                        if (id == pid) {
                            result = has;
                        }
                        historyMap.put(id, has);
                    }
                }
                // The shared map is updated only after the scan ends. A query that fails midway
                // caches nothing.
                PARAMETERS_HISTORY.putAll(historyMap);
            } catch (Exception ex) {
                // The failure is printed and not rethrown. The method returns whatever result was
                // set before the error, which is false if the matching row was not reached.
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Устанавливает значение параметра-ссылки на другой договор
     *
     * @param cid   id договора
     * @param pid   id параметра
     * @param value Значение параметра-ссылки на другой договор
     */
    public void setContractRefParam(int cid, int pid, int value, int userId) {
        // The row is counted first, then inserted or updated. changeRows decides whether history
        // is written. On the update path it is 0 when the stored value already equals the new one,
        // so only real changes are logged. Example: stored 42, set 42, no row changes and no log;
        // set 43, one row and one log entry.
        int changeRows = 0;
        try {
            int index = 1;
            int foundRows = 0;
            PreparedStatement ps = con.prepareStatement("SELECT count(*) FROM contract_parameter_type_8 WHERE cid=? AND pid=?");
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                foundRows = rs.getInt(1);

            rs.close();
            ps.close();

            index = 1;
            if (foundRows == 0) {
                // MySQL INSERT ... SET syntax. It runs only when no row exists for this contract
                // and parameter.
                PreparedStatement insertPs = con.prepareStatement("INSERT INTO contract_parameter_type_8 SET cid=?, pid=?, val=?");
                insertPs.setInt(index++, cid);
                insertPs.setInt(index++, pid);
                insertPs.setInt(index++, value);
                changeRows = insertPs.executeUpdate();
                insertPs.close();
            } else {
                // NOT(val<=>?) uses MySQL's null-safe equality, so a stored NULL also counts as
                // different from the new value. A matching value is excluded from the update and
                // the affected count stays 0.
                PreparedStatement updatePs = con.prepareStatement("UPDATE contract_parameter_type_8 SET val=? WHERE cid=? AND pid=? AND NOT(val<=>?)");
                updatePs.setInt(index++, value);
                updatePs.setInt(index++, cid);
                updatePs.setInt(index++, pid);
                updatePs.setInt(index++, value);
                changeRows = updatePs.executeUpdate();
                updatePs.close();
            }
        } catch (Exception e) {
            // SQL failures are rethrown unchecked here, unlike the getters, which only print them.
            // No history row is written when this happens.
            throw new RuntimeException(e);
        }

        //если успешно выполнено - запишем это в лог
        if (changeRows > 0 && checkParameterHistoryLogging(pid)) {
            // The log gets the value that was written, stamped with the database time and the
            // given user.
            updateIntegerParamLog(cid, pid, value, userId);
        }
    }

    /**
     * Получает значение параметра-ссылки на другой договор
     *
     * @param cid id договора
     * @param pid id параметра
     * @return Значение параметра-ссылки на другой договор или null
     */
    public Integer getContractRefParam(int cid, int pid) {
        // Returns null when there is no row or the query fails; the failure is printed. By JDBC
        // rules getInt turns SQL NULL into 0, so a stored NULL comes back as 0, not null.
        Integer result = null;
        String query = null;
        try {
            query = "SELECT val FROM contract_parameter_type_8 WHERE cid=? AND pid=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, pid);

            ResultSet rs = ps.executeQuery();
            if (rs.next())
                result = rs.getInt(1);

            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Получает Map значений параметров-ссылок на другой договор
     *
     * @param cid  id договора
     * @param pids id параметров или null для всех
     * @return Значения параметров-ссылок по id параметра
     */
    public Map<Integer, Integer> getContractRefParamMap(int cid, Set<Integer> pids) throws SQLException {
        // All reference rows of the contract are read and filtered in Java. A null pids means
        // every parameter, while an empty set yields an empty map. SQL errors reach the caller.
        Map<Integer, Integer> result = new HashMap<>();

        StringBuilder query = new StringBuilder();
        query.append( "SELECT pid, val FROM " );
        query.append( "contract_parameter_type_8" );
        query.append(" WHERE cid=?");

        PreparedStatement ps = con.prepareStatement(query.toString());
        ps.setInt(1, cid);

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            final int pid = rs.getInt(1);
            if( (pids!=null) && !pids.contains( pid ) ) {
                continue;
            }
            result.put( pid, rs.getInt(2) );
        }
        rs.close();
        ps.close();

        return result;
    }

    /**
     * setObject lets a null value, as passed by deleteContractRefParam, become SQL NULL, which
     * marks a deletion in the history. Errors are printed so that a failed log insert does not
     * affect the value already written.
     */
    private void updateIntegerParamLog(int contractId, int parameterId, Integer value, int userId) {
        String query = "INSERT INTO contract_parameter_type_8_log SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
        try (PreparedStatement ps = con.prepareStatement(query);) {
            int index = 1;
            ps.setInt(index++, contractId);
            ps.setInt(index++, parameterId);
            ps.setObject(index++, value);
            ps.setInt(index++, userId);

            ps.executeUpdate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Удаляет параметр-ссылку на другой договор
     *
     * @param cid id договора
     * @param pid id параметра
     */
    public void deleteContractRefParam(int cid, int pid, int userId) throws BGException {
        // deleteParameter returns the count of deleted rows. A history row with a null value is
        // added only when something was actually removed and the parameter keeps history.
        if (deleteParameter(cid, pid) > 0 && checkParameterHistoryLogging(pid)) {
            updateIntegerParamLog(cid, pid, null, userId);
        }
    }

    /**
     * Получает значение параметра-списка договора по идентификатору договора и параметра
     *
     * @return Значение параметра-списка договора
     */
    public String getMultiListParamValue(int cid, int pid) throws BGException {
        // Reads the stored summary text of a multi-select parameter, not its item rows. Returns an
        // empty string when the contract has no row for this parameter.
        try {
            String query = "SELECT val FROM contract_parameter_type_multilist WHERE cid=? AND pid=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, pid);

            ResultSet rs = ps.executeQuery();

            String result = "";
            if (rs.next()) {
                result = rs.getString(1);
            }

            rs.close();
            ps.close();

            return result;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * The contract id is an int, so appending it to the SQL text only adds digits. The LEFT JOIN
     * keeps rows whose value has no directory entry, such as custom values, and gives them a null
     * title. The pids filter works as in getContractRefParamMap.
     */
    public Map<Integer, ListParamValue> getListParamValueMap(int cid, Set<Integer> pids) throws BGException {
        Map<Integer, ListParamValue> result = new HashMap<>();
        try {
            String query = new StringBuilder()
                    .append("SELECT cp.pid, cp.val AS id, vls.title AS val, cp.custom_value AS custom_value FROM ")
                    .append("contract_parameter_type_7 as cp LEFT JOIN ")
                    .append("contract_parameter_type_7_values as vls ON vls.id=cp.val WHERE cid=")
                    .append(cid)
                    .toString();
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                final int pid = rs.getInt(1);
                if( (pids!=null) && !pids.contains( pid ) ) {
                    continue;
                }

                // getListParamValueFromRs reads the columns by their labels id, val and
                // custom_value, which is why the query aliases them that way.
                result.put( pid, getListParamValueFromRs(rs) );
            }

            rs.close();
            st.close();

            return result;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Получает значение параметра-списка договора по идентификатору договора и параметра
     *
     * @return Значение параметра-списка договора
     */
    public Map<Integer, String> getMultiListParamValueMapString(int cid, Set<Integer> pids) throws BGException {
        // Summary text per parameter from contract_parameter_type_multilist. A null pids means all
        // parameters and an empty set gives an empty map, because the filter runs in Java.
        Map<Integer, String> result = new HashMap<>();
        try {
            String query = "SELECT pid, val FROM contract_parameter_type_multilist WHERE cid=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                final int pid = rs.getInt(1);
                final String value = rs.getString(2);

                if( (pids!=null) && !pids.contains( pid ) ) {
                    continue;
                }

                result.put( pid, value );
            }

            rs.close();
            ps.close();

            return result;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Получает значение параметра-списка договора по идентификатору договора и параметра
     *
     * @return Значение параметра-списка договора
     */
    public Map<Integer, MultiListParamValues> getMultiListParamValueMap(int cid, Set<Integer> pids) throws BGException {
        // Groups the item rows into one MultiListParamValues per parameter, in the order the rows
        // arrive. Unlike the other map readers, an empty set here means all parameters, since only
        // a non-empty set narrows the SQL with an IN list built by Utils.toString.
        Map<Integer, MultiListParamValues> result = new HashMap<>();
        try {
            String query = "SELECT item.val AS id, val.title AS val, item.custom_value AS custom_value, item.pid AS pid FROM contract_parameter_type_multilist_item AS item " +
                    " LEFT JOIN contract_parameter_type_multilist_values AS val on val.id = item.val where item.cid=?";

            if( (pids!=null) && (pids.size()!=0) ) {
                query += " AND item.pid IN (" + Utils.toString(pids) + ")";
            }

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                final int pid = rs.getInt("pid");

                // A parameter's container is created on its first row, so parameters without items
                // get no entry.
                MultiListParamValues listValues = result.get(pid);
                if (listValues == null) {
                    listValues = new MultiListParamValues();
                    result.put(pid, listValues);
                }
                listValues.add(getListParamValueFromRs(rs));
            }

            rs.close();
            ps.close();
            return result;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Deletes all item rows of the contract and parameter, inserts one row per given value, then
     * reads the items back and rewrites the summary and log from them. The summary is built from
     * the re-read items, so titles come from the directory and not from the caller's objects. An
     * empty values list leaves no items and makes updateMultiListParameter delete the summary row.
     * Errors are only printed.
     */
    public void updateMultiListParameterAndItems(int cid, int pid, MultiListParamValues values, int userId) {
        try {
            int index = 1;
            StringBuilder sb = new StringBuilder();
            sb.append(" DELETE FROM ");
            sb.append("contract_parameter_type_multilist_item");
            sb.append(" WHERE cid=? AND pid=?");

            PreparedStatement ps = con.prepareStatement(sb.toString());
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);

            ps.executeUpdate();
            ps.close();

            for (ListParamValue value : values) {
                index = 1;

                sb = new StringBuilder();
                sb.append("INSERT INTO ");
                sb.append("contract_parameter_type_multilist_item");
                sb.append(" SET cid=?, pid=?, val=?, custom_value=?");
                ps = con.prepareStatement(sb.toString());
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);

                int id = value.getId();
                String customValue = value.getCustomValue();

                ps.setInt(index++, id);
                // The custom text goes into the last placeholder, so index is not advanced after
                // it.
                ps.setString(index, customValue);
                ps.executeUpdate();
                ps.close();
            }
            // The items are read back before the summary is built, so the rebuilt text matches
            // what is now stored.
            values = getMultiListParamValues(cid, pid);
            updateMultiListParameter(cid, pid, values, userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateMultiListParameter(int cid, int pid, MultiListParamValues values, int userID) {
        // Uses the instance connection. The overload that takes a connection lets background tasks
        // rebuild summaries over pooled connections.
        updateMultiListParameter(con, cid, pid, values, userID);
    }

    /**
     * A non-empty list is written as one summary row with REPLACE; an empty list deletes the row
     * and logs null. A history row is added on every call when the flag is set, even when the text
     * is unchanged, unlike the reference and address writers, which log only on a real change.
     * Errors are printed.
     */
    public void updateMultiListParameter(Connection con, int cid, int pid, MultiListParamValues values, int userID) {
        String query;
        PreparedStatement ps;
        String val = "";

        try {
            if (values.size() > 0) {
                // записываем новые значения в базу
                val = values.toStringValue();
                query = "REPLACE INTO contract_parameter_type_multilist SET cid=?, pid=?, val=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, cid);
                ps.setInt(2, pid);
                ps.setString(3, val);
                ps.executeUpdate();
                ps.close();
            } else {
                query = "DELETE FROM contract_parameter_type_multilist WHERE cid=? AND pid=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, cid);
                ps.setInt(2, pid);
                ps.executeUpdate();
                ps.close();
                // Set to null so that the history row records that the values were removed.
                val = null;
            }

            // пишем в лог новое значение
            if (checkParameterHistoryLogging(con, pid)) {
                updateMultiListParamLog(con, cid, pid, val, userID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The log title is chosen by the value: null gives an empty title, 0 uses customValue, and any
     * other id takes its title from contract_parameter_type_7_values. Example: value 17 stores 17
     * with the directory title of 17, while value 0 with custom text "Other" stores 0 and "Other".
     * If the title lookup throws, no history row is written.
     */
    public void updateListParamLog(int cid, int pid, Integer value, String customValue, int userId) {
        try {
            // по номеру значения достаем titile чтобы можно было в logе показать на что изменили, а не просто id
            updateListParamLog(con, cid, pid, value, value == null ? "" : value == 0 ? customValue : getListTitle(value, "contract_parameter_type_7_values"), userId);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes the connection as an argument so the background title propagation in updateListValue
     * can write through its pooled connection.
     */
    private void updateListParamLog(Connection con, int cid, int pid, Integer value, String title, int userId) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            query = "INSERT INTO contract_parameter_type_7_log SET cid=?, pid=?, val=?, title=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            ps.setObject(index++, value);
            ps.setString(index++, title);
            ps.setInt(index++, userId);

            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateMultiListParamLog(int cid, int pid, String value, int userId) {
        // The public entry point for logging a multi-select value.
        updateMultiListParamLog(con, cid, pid, value, userId);
    }

    private void updateMultiListParamLog(Connection con, int cid, int pid, String value, int userId) {
        // The insert uses a connection taken from the pool and closed by try-with-resources, not
        // the con argument. So the log row is not written through the caller's connection.
        try (Connection connect = Setup.getSetup().getDBConnectionFromPool()) {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            query = "INSERT INTO contract_parameter_type_multilist_log SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = connect.prepareStatement(query);
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            ps.setObject(index++, value);
            ps.setInt(index++, userId);

            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Получает название списка из БД
     *
     * @param id идентификатор списка
     * @return Название списка.
     */
    public String getListTitle(int id) throws SQLException {
        return getListTitle(id, "contract_parameter_type_7_values");

    }

    public String getMultiListTitle(int id) throws SQLException {
        return getListTitle(id, "contract_parameter_type_multilist_values");

    }

    private String getListTitle(int id, String tableName) throws SQLException {
        return getListTitle(con, id, tableName);
    }

    /**
     * The table name is part of the SQL text because it cannot be a bind parameter; in this class
     * only the two directory tables are ever passed. A missing id gives an empty string, not null.
     */
    private String getListTitle(Connection con, int id, String tableName) throws SQLException {
        PreparedStatement ps = null;
        String query = "SELECT title FROM " + tableName + " WHERE id=?";
        ps = con.prepareStatement(query);
        ps.setInt(1, id);

        ResultSet rs = ps.executeQuery();
        String title = "";
        if (rs.next())
            title = rs.getString(1);

        rs.close();
        ps.close();

        return title;
    }

    /**
     * Получает список для добавления параметра-списка
     *
     * @param parameterId id параметра
     * @return Список значений в формате Id: Title
     */
    public List<IdTitle> getListValues(int parameterId) throws BGException {
        return getListValues(parameterId, "contract_parameter_type_7_values");
    }

    /**
     * Получает список для добавления параметра-списка со множественным выбором
     *
     * @param parameterId id параметра
     * @return Список значений в формате Id: Title
     */
    public List<IdTitle> getMultiListValues(int parameterId) throws BGException {
        return getListValues(parameterId, "contract_parameter_type_multilist_values");
    }

    /**
     * Directory entries of one parameter, sorted by title. Returns an empty list when the
     * parameter has no entries.
     */
    private List<IdTitle> getListValues(int parameterId, String tableName) throws BGException {
        List<IdTitle> list = new ArrayList<>();
        try {
            String query = "SELECT id, title FROM " + tableName + " WHERE pid=? ORDER BY title";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, parameterId);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                IdTitle idTitle = new IdTitle(rs.getInt(1), rs.getString(2));
                list.add(idTitle);
            }

            rs.close();
            ps.close();
            return list;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Получает список значений множественного параметра-списка
     *
     * @param parameterId id параметра
     * @param contractId  id договора
     * @return Список значений в формате Id: Title значения параметра
     * @throws SQLException
     */
    public MultiListParamValues getMultiListParamValues(int contractId, int parameterId) throws SQLException {
        // Uses the instance connection. The private overload is shared with the background rebuild
        // task.
        return getMultiListParameterValues(con, contractId, parameterId);
    }

    /**
     * The LEFT JOIN keeps custom entries that have no directory row, with a null title. There is
     * no ORDER BY, so item order is the order the database returns.
     */
    private MultiListParamValues getMultiListParameterValues(Connection con, int cid, int pid) throws SQLException {
        MultiListParamValues listValues = new MultiListParamValues();

        String query = "SELECT item.val AS id, val.title AS val, item.custom_value AS custom_value " +
                " FROM contract_parameter_type_multilist_item AS item " +
                " LEFT JOIN contract_parameter_type_multilist_values AS val on val.id = item.val where item.cid=? AND item.pid=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ps.setInt(2, pid);

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            listValues.add(getListParamValueFromRs(rs));
        }

        rs.close();
        ps.close();

        return listValues;
    }

    /**
     * The id is read as a string and converted with Utils.parseInt rather than getInt. All three
     * labels must be present in every query that calls this method.
     */
    private ListParamValue getListParamValueFromRs(ResultSet rs) throws SQLException {
        ListParamValue value = new ListParamValue();
        value.setId(Utils.parseInt(rs.getString("id")));
        value.setValue(rs.getString("val"));
        value.setCustomValue(rs.getString("custom_value"));
        return value;
    }

    /**
     * Обновляет/добавляет значение в справочник множественных списков
     *
     * @param id    id добавляемого-обновляемого значения
     * @param pid   id параметра, к которому относится список
     * @param title название добавляемого значения
     * @return id добавленного/обновленного параметра
     * @throws SQLException
     */
    public int updateMultiListParameterValue(int id, int pid, String title) throws SQLException {
        // Writes nothing and returns 0 unless pid is positive and the title is non-empty.
        // Otherwise it returns the id of the inserted or updated directory entry.
        if (pid > 0 && title != null && title.length() > 0) {
            return updateListValue(id, pid, title, "contract_parameter_type_multilist_values");
        }
        return 0;
    }

    /**
     * First, every item of this parameter, on any contract, whose custom text equals customValue
     * is pointed at directory id and its custom text is cleared. Then the summary of each contract
     * now holding id is rebuilt with user 0. Example: with custom "Foo" on contracts 10 and 11,
     * both now hold id; contracts that already held id before are rebuilt too.
     */
    public void replaceMultiListCustomValues(int id, int pid, String customValue) throws SQLException {
        String query = "UPDATE contract_parameter_type_multilist_item SET val=?, custom_value=? WHERE pid=? AND custom_value=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, id);
        ps.setString(2, "");
        ps.setInt(3, pid);
        ps.setString(4, customValue);
        ps.executeUpdate();
        ps.close();

        query = "SELECT cid FROM contract_parameter_type_multilist_item WHERE pid=? AND val=?";
        ps = con.prepareStatement(query);
        ps.setInt(1, pid);
        ps.setInt(2, id);

        ResultSet rs = ps.executeQuery();

        int cid = -1;
        // Each matching contract's items are read again so that its summary carries the directory
        // title.
        while (rs.next()) {
            cid = rs.getInt(1);
            MultiListParamValues listValues = getMultiListParamValues(cid, pid);
            updateMultiListParameter(cid, pid, listValues, 0);
        }
        rs.close();
        ps.close();

    }

    /**
     * Обновляет/добавляет значение в справочник списков
     *
     * @param id    id добавляемого-обновляемого значения
     * @param pid   id параметра, к которому относится список
     * @param title название добавляемого значения
     * @return id добавленного/обновленного параметра
     * @throws SQLException
     */
    public int updateListValue(int id, int pid, String title) throws SQLException {
        if (pid > 0 && title != null && title.length() > 0) {
            return updateListValue(id, pid, title, "contract_parameter_type_7_values");
        }
        return 0;
    }

    /**
     * The single-choice variant only rewrites the value rows. This type has no summary table, and
     * no history row is written here.
     */
    public void replaceCustomListValue(int id, int pid, String customValue) throws SQLException {
        String query = "UPDATE contract_parameter_type_7 SET val=?, custom_value=? WHERE pid=? AND custom_value=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, id);
        ps.setString(2, "");
        ps.setInt(3, pid);
        ps.setString(4, customValue);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * An id of 0 inserts a new entry and returns the generated key. Any other id keeps the id and
     * changes the title, then pushes the new title to the contracts that use it. The push runs in
     * the background and ends after this method returns.
     */
    private int updateListValue(int id, final int pid, final String title, String tableName) throws SQLException {
        String query = null;
        PreparedStatement ps = null;

        // добавляем новое
        if (id == 0) {
            query = "INSERT INTO " + tableName + " ( pid, title ) VALUES (?, ?)";
            ps = con.prepareStatement(query);
            ps.setInt(1, pid);
            ps.setString(2, title);

            ps.executeUpdate();
            // lastInsertId must come right after the insert on the same connection, or it does not
            // return this row's key.
            id = ServerUtils.lastInsertId(con);
        } else {
            //обновляем заголовок параметра в справочнике
            query = "UPDATE " + tableName + " SET title=? WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setString(1, title);
            ps.setInt(2, id);
            ps.executeUpdate();

            // Multi-select summaries contain titles and must be rebuilt. Single-list rows store
            // only the id, so for them only a history row with the new title is added.
            if (tableName.equals("contract_parameter_type_multilist_values")) {
                //обновляем название параметра на всех договорах в тех, в которых параметр установлен
                updateAllMultiListParamsOnContracts(pid, id);
            } else {
                //записываем в историю новое название на всех договорах, в которых значение установлено
                final int finalId = id;
                // A new one-thread executor is made per call; shutdown() after submitting lets the
                // queued task finish and then ends the thread. Errors in the task are only
                // printed, and the caller never sees them.
                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String query = "SELECT cid FROM contract_parameter_type_7 WHERE pid=? AND val=?";
                        try (Connection connect = Setup.getSetup().getDBConnectionFromPool(); PreparedStatement ps = connect.prepareStatement(query)) {
                            ps.setInt(1, pid);
                            ps.setInt(2, finalId);

                            ResultSet rs = ps.executeQuery();
                            while (rs.next())
                                // записываем на всех таких договорах новые название параметра
                                updateListParamLog(connect, rs.getInt(1), pid, finalId, title, 0);
                            rs.close();

                        } catch (SQLException exp) {
                            exp.printStackTrace();
                        }
                    }
                });
                executor.shutdown();
            }
        }
        // One close covers both branches, since each branch leaves its statement in ps.
        ps.close();

        return id;
    }


    /**
     * For each contract whose items use value val, the summary is rebuilt in the background on a
     * pooled connection passed to the connection-taking overloads, so the instance connection is
     * not used from another thread. User id 0 is written to the history.
     */
    private void updateAllMultiListParamsOnContracts(final int pid, final int val) throws SQLException {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // обновляем значение параметра на всех договорах, в которых он установлен
                String query = "SELECT cid FROM contract_parameter_type_multilist_item WHERE pid=? AND val=? ";
                try (Connection connect = Setup.getSetup().getDBConnectionFromPool(); PreparedStatement ps = connect.prepareStatement(query)) {
                    ps.setInt(1, pid);
                    ps.setInt(2, val);

                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        int cid = rs.getInt(1);

                        MultiListParamValues listValues = getMultiListParameterValues(connect, cid, pid);
                        updateMultiListParameter(connect, cid, pid, listValues, 0);
                    }
                    rs.close();
                } catch (SQLException exp) {
                    exp.printStackTrace();
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Проверяет - выбрано ли значение в списке договора с таким параметром и значением
     *
     * @param val id значения
     * @param pid id параметра
     */
    public boolean checkMultiListValue(int val, int pid) throws SQLException {
        // Note the argument order: value id first, then parameter id. Returns true when any
        // contract's item row uses that value.
        String query = null;
        PreparedStatement ps = null;

        query = "SELECT COUNT(*) FROM contract_parameter_type_multilist_item WHERE pid=? AND val=? ";
        ps = con.prepareStatement(query);
        ps.setInt(1, pid);
        ps.setInt(2, val);

        ResultSet rs = ps.executeQuery();
        int value = 0;
        while (rs.next())
            value = rs.getInt(1);
        rs.close();
        ps.close();

        if (value == 0)
            return false;
        else
            return true;
    }

    /**
     * Удаляет значение из справочника списков
     *
     * @param id id удаляемого значения
     */
    public void deleteListValue(int id) throws SQLException {
        deleteListValue(id, "contract_parameter_type_7_values");
    }

    /**
     * Удаляет значение из справочника списков со множественным выбором
     *
     * @param id id удаляемого значения
     */
    public void deleteMultiListValue(int id) throws SQLException {
        deleteListValue(id, "contract_parameter_type_multilist_values");
    }


    /**
     * Ids of zero or below are ignored. Only the directory row is removed; contract rows that
     * refer to the id are not touched.
     */
    private void deleteListValue(int id, String tableName) throws SQLException {
        if (id > 0) {
            String query = "DELETE FROM " + tableName + " WHERE id=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        }
    }

    /**
     * Removes the custom text of this parameter from every contract's single-list row. No history
     * row is written.
     */
    public void deleteListCustomValue(String customValue, int pid) throws SQLException {
        deleteListCustomValue(customValue, pid, "contract_parameter_type_7");
    }

    /**
     * The affected contracts are collected before the delete, because once their items are gone
     * the query can no longer find them. Each summary is then rebuilt. Example: if contract 10
     * still holds value 3, its summary is rewritten; if contract 11 has no items left, its summary
     * row is deleted and null is logged.
     */
    public void deleteMultiListCustomValue(String customValue, int pid) throws SQLException {
        String query = "SELECT cid FROM contract_parameter_type_multilist_item WHERE pid=? AND custom_value=? ";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, pid);
        ps.setString(2, customValue);
        ResultSet rs = ps.executeQuery();

        List<Integer> contracts = new ArrayList<>();
        while (rs.next()) {
            int cid = rs.getInt(1);
            contracts.add(cid);
        }

        deleteListCustomValue(customValue, pid, "contract_parameter_type_multilist_item");

        for (Integer cid : contracts) {
            MultiListParamValues listValues = getMultiListParamValues(cid, pid);
            updateMultiListParameter(cid, pid, listValues, 0);
        }
        rs.close();
        ps.close();
    }

    private void deleteListCustomValue(String customValue, int pid, String tableName) throws SQLException {
        // The table name comes from string literals in the two callers above.
        String query = "DELETE FROM " + tableName + " WHERE custom_value=? AND pid=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setString(1, customValue);
        ps.setInt(2, pid);
        ps.executeUpdate();
        ps.close();
    }


    /**
     * Получает id значения множественного списка по его названию
     *
     * @return id значения или -1, если не найдено
     */
    public int getMultilistParamId(String title) throws SQLException {
        // The title is matched across all parameters. If several entries share it, the first row
        // returned wins; -1 means no match.
        String query = "SELECT id FROM contract_parameter_type_multilist_values WHERE title = ?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setString(1, title);

        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            int result = rs.getInt(1);
            rs.close();
            ps.close();
            return result;
        }

        rs.close();
        ps.close();
        return -1;
    }

    /**
     * Проставляет MultilListTitle из БД к MultiListParamValues
     *
     * @return многозначный параметр со всеми title
     */
    public MultiListParamValues setMultiListTitleValues(MultiListParamValues listValues) throws SQLException {
        // The given object is changed in place and returned. Entries with id -1 are skipped, and
        // an id missing from the directory gets an empty title.
        for (ListParamValue elemListValues : listValues) {
            int id = elemListValues.getId();
            if (id == -1)
                continue;

            String value = getListTitle(id, "contract_parameter_type_multilist_values");
            elemListValues.setValue(value);
        }
        return listValues;
    }


    /**
     * Удаляет параметр-список договора
     *
     * @param cid id договора
     * @param pid id параметра
     * @return Объект текущего класса {@link ContractParameterManager}
     */
    public ContractParameterManager deleteListParam(int cid, int pid, int userId) throws BGException {
        // A null value makes updateListParamLog log an empty title. Returns this so calls can be
        // chained.
        if (deleteParameter(cid, pid) > 0 && checkParameterHistoryLogging(pid)) {
            updateListParamLog(cid, pid, null, null, userId);
        }

        return this;
    }


    /**
     * Получает список для добавления параметра-списка
     * Шлак для совместимости
     *
     * @param parameterId id параметра
     * @return Список значений в формате Id: Title
     */
    @Deprecated
    public List<IdTitle> getParameterListValues(int parameterId) throws BGException {
        return getListValues(parameterId);
    }

    /**
     * Получает значение параметра-адрес договора по конкретному параметру
     *
     * @param contractId  id договора
     * @param parameterId id параметра
     * @return Значение параметра-адрес договора {@link ContractAddressParamValue}
     */
    public ContractAddressParamValue getAddressParam(int contractId, int parameterId) {
        // Returns null when there is no row or the query fails; the failure is printed. If several
        // rows match, the last one read wins.
        ContractAddressParamValue result = null;

        try (PreparedStatement ps = con.prepareStatement("SELECT * FROM contract_parameter_type_2 WHERE cid=? AND pid=?");) {
            ps.setInt(1, contractId);
            ps.setInt(2, parameterId);

            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    result = new ContractAddressParamValue();
                    result.setHouseId(rs.getInt("hid"));
                    result.setPod(rs.getInt("pod"));
                    result.setFlat(rs.getString("flat"));
                    result.setRoom(rs.getString("room"));
                    result.setFloor(rs.getInt("floor"));
                    result.setAddress(rs.getString("address"));
                    result.setComment(rs.getString("comment"));
                    result.setFormatKey(rs.getString("format_key"));
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Columns are read by name from SELECT *, so these column names must exist in
     * contract_parameter_type_2. The pids filter works as in the other map readers.
     */
    public Map<Integer, ContractAddressParamValue> getAddressParamMap(int cid, Set<Integer> pids) throws BGException {
        Map<Integer, ContractAddressParamValue> result = new HashMap<>();
        try {
            String query = new StringBuilder()
                    .append("SELECT * FROM ")
                    .append("contract_parameter_type_2 WHERE cid=")
                    .append(cid)
                    .toString();
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                final int pid = rs.getInt("pid");
                if( (pids!=null) && !pids.contains( pid ) ) {
                    continue;
                }

                ContractAddressParamValue value = new ContractAddressParamValue();
                value.setHouseId(rs.getInt("hid"));
                value.setPod(rs.getInt("pod"));
                value.setFlat(rs.getString("flat"));
                value.setRoom(rs.getString("room"));
                value.setFloor(rs.getInt("floor"));
                value.setAddress(rs.getString("address"));
                value.setComment(rs.getString("comment"));
                value.setFormatKey(rs.getString("format_key"));
                result.put(pid, value);
            }

            rs.close();
            st.close();
            return result;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }


    /**
     * Получает количество кастомных адресов (без дома) по каждому параметру-адресу
     *
     * @return id параметра - количество кастомных адресов
     */
    public Map<Integer, Integer> getAddressCustomParam() {
        // Counts, per parameter, the addresses whose house id is 0. Parameters with no such rows
        // are absent from the map instead of mapped to 0.
        Map<Integer, Integer> map = new HashMap<>();
        String sql = "SELECT pid, count(*) FROM contract_parameter_type_2 where hid='0' group by pid";

        try {
            PreparedStatement ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                map.put(rs.getInt("pid"), rs.getInt(2));
            }

            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }


    /**
     * Обновляет параметр-адрес договора
     *
     * @param cid   id договора
     * @param pid   id параметра
     * @param value Значение параметра-адрес договора {@link ContractAddressParamValue}
     */
    public void updateAddressParam(int cid, int pid, ContractAddressParamValue value, int userId) throws BGException {
        // Same count-then-write pattern as setContractRefParam. The NOT(...) over all eight
        // columns keeps an unchanged address from counting as a change, so no history row is
        // written for it. Any failure, including in the count query, is wrapped in BGException.
        try {
            boolean foundRows = false;
            int changeRows = 0;

            PreparedStatement ps = null;
            StringBuilder query = new StringBuilder();

            query.append("SELECT ");
            query.append("count(*)");
            query.append(" FROM ");
            query.append("contract_parameter_type_2");
            query.append(" WHERE ");
            query.append("cid=? AND pid=?");

            ps = con.prepareStatement(query.toString());
            ps.setInt(1, cid);
            ps.setInt(2, pid);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                foundRows = rs.getInt(1) > 0;
            }
            rs.close();
            ps.close();

            int index = 1;
            if (foundRows) {
                query = new StringBuilder();
                query.append("UPDATE ");
                query.append("contract_parameter_type_2");
                query.append(" SET ");
                query.append("hid=?, pod=?, flat=?, room=?, floor=?, address=?, comment=?, format_key=?");
                query.append(" WHERE ");
                query.append("cid=? AND pid=? AND NOT(hid<=>? AND pod<=>? AND flat<=>? AND room<=>? AND floor<=>? AND address<=>? AND comment<=>? AND format_key<=>?)");

                PreparedStatement ps1 = con.prepareStatement(query.toString());
                // setAddressPs fills eight placeholders and returns the next index: it fills 1 to
                // 8 and returns 9, cid goes to 9 and pid to 10, and the second call below fills 11
                // to 18 for the comparison.
                index = setAddressPs(value, ps1, index);
                ps1.setInt(index++, cid);
                ps1.setInt(index++, pid);

                // Its return value is not needed, since 18 is the last placeholder.
                setAddressPs(value, ps1, index);

                changeRows = ps1.executeUpdate();
                ps1.close();
            } else {
                query = new StringBuilder();
                query.append("INSERT INTO ");
                query.append("contract_parameter_type_2");
                query.append(" SET ");
                query.append("hid=?, pod=?, flat=?, room=?, floor=?, address=?, comment=?, format_key=?, cid=?, pid=?");

                PreparedStatement ps1 = con.prepareStatement(query.toString());
                // The insert lists the address columns before cid and pid so that setAddressPs can
                // fill them from index 1.
                index = setAddressPs(value, ps1, index);
                ps1.setInt(index++, cid);
                ps1.setInt(index++, pid);

                changeRows = ps1.executeUpdate();

                ps1.close();
            }

            //если успешно выполнено - запишем это в лог
            if (changeRows > 0 && checkParameterHistoryLogging(pid)) {
                updateAddressParamLog(cid, pid, value, userId);
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Only the free-text address is stored in the history, not the house or flat fields. A null
     * value records a deletion.
     */
    private void updateAddressParamLog(int cid, int pid, ContractAddressParamValue value, int userId) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            query = "INSERT INTO contract_parameter_type_2_log SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);

            if (value != null) {
                ps.setString(index++, value.getAddress());
            } else {
                ps.setObject(index++, null);
            }
            ps.setInt(index++, userId);

            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The binding order must match the column order in both the UPDATE and the INSERT of
     * updateAddressParam.
     */
    private int setAddressPs(ContractAddressParamValue value, PreparedStatement ps, int index) throws SQLException {
        ps.setInt(index++, value.getHouseId());
        ps.setInt(index++, value.getPod());
        ps.setString(index++, value.getFlat());
        ps.setString(index++, value.getRoom());
        ps.setInt(index++, value.getFloor());
        ps.setString(index++, value.getAddress());
        ps.setString(index++, value.getComment());
        ps.setString(index++, value.getFormatKey());

        return index;
    }

    /**
     * Удаляет параметр-адрес договора
     *
     * @param cid id договора
     * @param pid id параметра
     */
    public void deleteAddressParam(int cid, int pid, int userId) throws BGException {
        // History is written only when a row was removed and the parameter keeps history; the null
        // value marks the deletion.
        if (deleteParameter(cid, pid) > 0 && checkParameterHistoryLogging(pid)) {
            updateAddressParamLog(cid, pid, null, userId);
        }
    }

    /**
     * Добавляет\обновляет значение параметра-телефон
     *
     * @param cid   id договора
     * @param pid   id параметра
     * @param value Значение параметра-телефон
     */
    public void updatePhoneParam(int cid, int pid, PhoneParamValue value, int userId) {
        // A null value changes nothing. The stored items are counted and compared with the new
        // ones: a different count means a change, and otherwise each row is compared with item n
        // by position. On a change, the items and the summary row are deleted and written again.
        // Unlike the other writers, the history row depends only on that change and not on the
        // history flag.
        String query;
        PreparedStatement ps;

        if (value != null) {
            boolean flagIsChange = false;
            try {
                int index = 1;
                int rowCountBD = 0;

                ps = con.prepareStatement("SELECT count(*) FROM contract_parameter_type_phone_item WHERE cid=? AND pid=?");
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);

                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    rowCountBD = rs.getInt(1);
                }

                rs.close();
                ps.close();

                index = 1;
                // This query has no ORDER BY, so the position-based comparison depends on the
                // order the database returns.
                ps = con.prepareStatement("SELECT phone, comment, format FROM contract_parameter_type_phone_item WHERE cid=? AND pid=?");
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);

                rs = ps.executeQuery();

                // проверим изменились ли данные относительно имеющихся
                if (rowCountBD == value.size()) {

                    int n = 0;
                    while (rs.next()) {
                        PhoneParamItem item = value.getPhoneItem(n);

                        // The phone and comment of each row are joined into one string and
                        // compared with the new item's phone and comment joined the same way.
                        String bdFild = rs.getString("phone") + rs.getString("comment");
                        String clientFild = (item != null) ? (item.getPhone() + item.getComment()) : "";

                        String bdFormat = rs.getString("format");
                        String clientFormat = (item != null & item.getFormat() != null) ? item.getFormat() : "";

                        if (!bdFild.equals(clientFild) || (!clientFormat.equals(bdFormat))) {
                            flagIsChange = true;
                        }
                        n++;
                    }

                } else {
                    flagIsChange = true;
                }

                rs.close();
                ps.close();

                // если данные изменились
                if (flagIsChange) {
                    index = 1;
                    query = "DELETE FROM contract_parameter_type_phone_item WHERE pid=? AND cid=? ";
                    ps = con.prepareStatement(query);
                    ps.setInt(index++, pid);
                    ps.setInt(index++, cid);
                    ps.executeUpdate();
                    ps.close();

                    index = 1;
                    query = "DELETE FROM contract_parameter_type_phone WHERE pid=? AND cid=? ";
                    ps = con.prepareStatement(query);
                    ps.setInt(index++, pid);
                    ps.setInt(index++, cid);
                    ps.executeUpdate();
                    ps.close();

                    index = 1;
                    // The summary row gets getPhones(), or an empty string when that is null.
                    query = "INSERT INTO contract_parameter_type_phone SET pid=?, cid=?, value=?";
                    ps = con.prepareStatement(query);
                    ps.setInt(index++, pid);
                    ps.setInt(index++, cid);
                    ps.setString(index++, (value.getPhones() == null) ? "" : value.getPhones());
                    ps.executeUpdate();
                    ps.close();

                    index = 1;
                    query = "INSERT INTO contract_parameter_type_phone_item SET pid=?, cid=?, n=?, phone=?, format=?, comment=?";
                    // One statement is used for every item: pid and cid are bound once, and the
                    // loop sets index back to 3 to rebind the remaining four placeholders for each
                    // item.
                    ps = con.prepareStatement(query);
                    ps.setInt(index++, pid);
                    ps.setInt(index++, cid);

                    for (int n = 0; n < value.size(); n++) {
                        index = 3;
                        PhoneParamItem item = value.getPhoneItem(n);
                        // Stored item numbers start at 1, while the list index starts at 0.
                        ps.setInt(index++, n + 1);
                        ps.setString(index++, item.getPhone());
                        ps.setString(index++, item.getFormat());
                        ps.setString(index++, item.getComment());

                        ps.executeUpdate();
                    }

                    ps.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // This runs outside the try, so a history row is attempted whenever a change was
            // detected.
            if (flagIsChange) {
                updatePhoneParamLog(cid, pid, value, userId);
            }
        }
    }

    private void updatePhoneParamLog(int cid, int pid, PhoneParamValue value, int userId) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            // The history keeps both the phones summary and the getData() text of the value.
            query = "INSERT INTO contract_parameter_type_phone_log SET pid=?, cid=?, val=?, data=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(index++, pid);
            ps.setInt(index++, cid);

            if (value != null) {
                ps.setString(index++, value.getPhones());
                ps.setString(index++, value.getData());
            } else {
                ps.setString(index++, null);
                ps.setString(index++, null);
            }

            ps.setInt(index++, userId);

            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Удаляет из БД все параметры определённого типа для договора
     *
     * @param contractId id договора
     */
    public void deleteParamForContractByType(int parameterTypeId, int contractId) {
        // Deletes every parameter of this type on the contract, then the extra item table for the
        // two types named in the comment below, and then the history. Each table is deleted
        // separately and failures are only printed, so a later table is still tried after an
        // earlier one fails.
        deleteParamForContract(getTableName(parameterTypeId), contractId);

        // 9 - телефон, 11 - список с множественным выбором
        if (parameterTypeId == 9) {
            deleteParamForContract("contract_parameter_type_phone_item", contractId);
        } else if (parameterTypeId == 11) {
            deleteParamForContract("contract_parameter_type_multilist_item", contractId);
        }

        deleteParamLogForContractByType(parameterTypeId, contractId);
    }

    /**
     * Удаляет из БД всю историю изменений параметров определённого типа для договора
     *
     * @param contractId id договора
     */
    public void deleteParamLogForContractByType(int parameterTypeId, int contractId) {
        // A type's history table name is its value table name followed by "_log".
        deleteParamForContract(getTableName(parameterTypeId)+"_log", contractId);
    }

    /**
     * Удаляет параметр со всех договоров
     *
     * @param parameterId id параметра
     */
    public void deleteParam(int parameterId) throws BGException {
        // Removes this parameter from every contract. Separators store no values, so nothing is
        // done for them. getParamPref throws for an unknown id, and that error is also wrapped.
        try {
            ContractParameterPrefType pt = getParamPref(parameterId).getType();
            if (pt == ContractParameterPrefType.TYPE_SEPARATOR) {
                return;
            }

            if (pt == ContractParameterPrefType.TYPE_EMAIL) {
                // The e-mail rows are found through a join on their parent rows in the main table,
                // so they must be deleted before those parents are.
                PreparedStatement ps = con.prepareStatement("DELETE m.* FROM contract_parameter_type_3_mail m LEFT JOIN contract_parameter_type_3 t ON t.id=m.eid WHERE t.pid=" + parameterId);
                ps.executeUpdate();
                ps.close();
            }

            StringBuffer query = new StringBuffer();
            query.append("DELETE FROM ");
            query.append(pt.getTableName());
            query.append(" WHERE pid=?");

            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, parameterId);
            ps.executeUpdate();
            ps.close();

            if (pt == ContractParameterPrefType.TYPE_PHONE) {
                // Phone items are kept in their own table, which the generic delete above does not
                // cover.
                ps = con.prepareStatement("DELETE FROM contract_parameter_type_phone_item WHERE pid=" + parameterId);
                ps.executeUpdate();
                ps.close();
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Удаляет журнал параметра.
     *
     * @param parameterId Идентификатор параметра договора.
     */
    public void deleteParamLog(int parameterId) throws BGException {
        // Deletes the history rows of this parameter on every contract. Separators have no history
        // table.
        try {
            ContractParameterPrefType pt = getParamPref(parameterId).getType();
            if (pt == ContractParameterPrefType.TYPE_SEPARATOR) {
                return;
            }

            StringBuffer query = new StringBuffer();
            query.append("DELETE FROM ");
            query.append(pt.getTableName());
            query.append("_log WHERE pid=?");

            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, parameterId);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Удаляет все параметры контракта определённого типа
     */
    private void deleteParamForContract(String tableName, int cid) {
        // The statement comes from the cache, so repeated calls for the same table reuse one
        // prepared statement; it is closed in close(), not here.
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            query = "DELETE FROM " + tableName + " WHERE cid=?";
            ps = createPs(query);
            ps.setInt(index++, cid);

            ps.executeUpdate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The full SQL text is the key, and since the table name is part of that text, each table gets
     * its own cached statement.
     */
    private PreparedStatement createPs(String query) throws SQLException {
        PreparedStatement ps = psCache.get(query);
        if (ps == null) {
            ps = con.prepareStatement(query);
            psCache.put(query, ps);
        }
        return ps;
    }

    /**
     * Удаляет параметр договора, независимо от его типа. Очистка полей не запрашивается.
     */
    private int deleteParameter(int contractId, int parameterId) throws BGException {
        // The parameter's type picks the table. getParamPref throws BGException for an unknown id
        // before any delete runs. For phone parameters the returned count is the number of item
        // rows removed, and the caller's history decision depends on that number.
        int updateRows = 0;
        ContractParameterPrefType pt = getParamPref(parameterId).getType();
        try {
            PreparedStatement ps = null;
            ps = con.prepareStatement("DELETE FROM " + pt.getTableName() + " WHERE cid=? AND pid=?");
            ps.setInt(1, contractId);
            ps.setInt(2, parameterId);
            updateRows = ps.executeUpdate();
            ps.close();

            if (pt == ContractParameterPrefType.TYPE_PHONE) {
                ps = con.prepareStatement("DELETE FROM contract_parameter_type_phone_item WHERE cid=? AND pid=?");
                ps.setInt(1, contractId);
                ps.setInt(2, parameterId);
                updateRows = ps.executeUpdate();
                ps.close();
            }

            return updateRows;
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Получает запись истории значений параметра
     *
     * @param contractId  идентификатор договора
     * @param parameterId идентификатор параметра
     * @return История значений параметра
     */
    public List<ParameterHistoryEntry> getParameterHistory(int contractId,
                                                           int parameterId) throws BGException {
        // The history table name comes from the parameter's type. Rows are sorted by change time,
        // oldest first, and the LEFT JOIN keeps entries whose user has no row.
        List<ParameterHistoryEntry> result = new ArrayList<ParameterHistoryEntry>();
        ContractParameterPrefType pt = getParamPref(parameterId).getType();
        String query = "SELECT "
                + getValueSelect(pt)
                + ", log.dt_change, user.name, user_id "
                + " FROM " + pt.getTableName() + "_log AS log "
                + " LEFT JOIN user ON log.user_id=user.id "
                + " WHERE log.cid=? AND log.pid=? "
                + " ORDER BY log.dt_change";

        try (PreparedStatement ps = con.prepareStatement(query);) {
            ps.setInt(1, contractId);
            ps.setInt(2, parameterId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    ParameterHistoryEntry entry = new ParameterHistoryEntry();
                    // Column 1 holds the value text built by getValueSelect, so list entries read
                    // like "[id=17] Title".
                    entry.setValue(rs.getString(1));
                    entry.setDate(TimeUtils.convertTimestampToDate(rs.getTimestamp(2)));
                    int userId = rs.getInt(4);
                    // Id -1 and id 0, the id the background writers use, get fixed labels. Any
                    // other id with no user row is shown with its number.
                    if (userId == -1)
                        entry.setUser("Пользователь");
                    else if (userId == 0)
                        entry.setUser("Сервер");
                    else if (rs.getString(3) == null)
                        entry.setUser("??? [userId=" + userId + "]");
                    else
                        entry.setUser(rs.getString(3));
                    result.add(entry);
                }
            }
            return result;
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * The table is chosen from the type id passed in, not from the parameter's stored preference,
     * so the two must agree or the wrong history table is cleared.
     */
    public void clearParameterHistory(int cid, int pid, int parameterTypeId) throws SQLException {
        String sql = "DELETE FROM " + getTableName(parameterTypeId) + "_log WHERE cid=? AND pid=?";

        PreparedStatement ps = con.prepareStatement(sql);
        ps.setInt(1, cid);
        ps.setInt(2, pid);

        ps.executeUpdate();
        ps.close();
    }

    /**
     * Получает название таблицы параметров по идентификатору типа параметра
     *
     * @param parameterTypeId идентификатор типа параметра
     * @return название таблицы
     */
    public String getTableName(int parameterTypeId) {
        ContractParameterPrefType type = ContractParameterPrefType.getType( parameterTypeId );
        return type.getTableName();
    }

    /**
     * The table name is checked against word characters only, because it goes into the SQL text.
     * pids is comma-separated text, and each entry is trimmed, parsed and bound: "3, 7" gives
     * "?,?" bound to 3 and 7. A value that does not parse, such as an empty string, is printed and
     * an empty list is returned.
     */
    public List<IdTitle> getAllParams(int cid, String tableName, String pids) {
        List<IdTitle> result = new ArrayList<>();
        try {
            if (tableName == null || !tableName.matches("\\w+")) {
                throw new SQLException("Invalid table name: " + tableName);
            }

            List<Integer> pidList = new ArrayList<>();
            if (pids != null) {
                for (String pid : pids.split(",")) {
                    pidList.add(Integer.parseInt(pid.trim()));
                }
            }

            StringBuilder query = new StringBuilder();
            query.append("SELECT param.pid, pref.title");
            query.append(" FROM ");
            query.append(tableName);
            query.append(" AS param LEFT JOIN contract_parameters_pref AS pref ON param.pid=pref.id ");
            query.append(" WHERE param.cid=?");

            if (pids != null) {
                query.append(" AND param.pid IN (");
                for (int i = 0; i < pidList.size(); i++) {
                    query.append(i > 0 ? ",?" : "?");
                }
                query.append(")");
            }

            PreparedStatement ps = con.prepareStatement(query.toString());
            int index = 1;
            ps.setInt(index++, cid);
            for (Integer pid : pidList) {
                ps.setInt(index++, pid);
            }

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new IdTitle(rs.getInt("pid"), rs.getString("pref.title")));
            }

            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The where clause and value overrides are passed on to TableCopier for each table in the
     * fixed order below. The first failure stops the remaining tables and is only printed.
     */
    public void copyContractParams(String where, Map<String, ColumnValue> valuesPairs) {
        TableCopier copier = new TableCopier(con);
        try {
            copier.copyRecord("contract_parameter_type_1", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_2", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_3", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_4", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_5", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_6", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_7", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_8", where, valuesPairs);

            copier.copyRecord("contract_parameter_type_phone", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_phone_item", where, valuesPairs);
            copier.copyRecord("contract_parameter_type_multilist", where, valuesPairs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rows are appended to the caller's list, and a null searchResult does nothing.
     * SQL_CALC_FOUND_ROWS with the page limit lets ServerUtils.foundRows return the total without
     * the limit. It must run next on the same connection, before any other query.
     */
    public void searchCustomAddress(SearchResult<String[]> searchResult, int parameterId) throws BGException {
        if (searchResult != null) {
            Page page = searchResult.getPage();
            List<String[]> result = searchResult.getList();
            try {
                String query = new StringBuilder()
                        .append("SELECT SQL_CALC_FOUND_ROWS cid, address, a.comment, pid, contract.title FROM ")
                        .append("contract_parameter_type_2 AS a LEFT JOIN contract ON contract.id=a.cid")
                        .append(" WHERE pid=")
                        .append(parameterId)
                        .append(" AND hid=0")
                        .append(page.sqlLimit())
                        .toString();

                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery(query);

                while (rs.next()) {
                    int index = 0;

                    // Fixed column order: contract id, address, comment, parameter id, contract
                    // title.
                    String[] value = new String[5];
                    value[index++] = rs.getString("cid");
                    value[index++] = rs.getString("address");
                    value[index++] = rs.getString("a.comment");
                    value[index++] = rs.getString("pid");
                    value[index++] = rs.getString("contract.title");

                    result.add(value);
                }

                rs.close();
                st.close();

                page.setRecordCount(ServerUtils.foundRows(con));
            } catch (Exception e) {
                throw new BGException(e);
            }
        }
    }


    /**
     * Only list logs store both the id and the title, so for them both are joined into one text
     * column; the other types return the stored value as it is.
     */
    private String getValueSelect(ContractParameterPrefType parameterType) {
        String title = "log.val as value";

        if (parameterType == ContractParameterPrefType.TYPE_LIST) {
            title = "concat( '[id=', CAST(log.val AS CHAR), '] ', IF(ISNULL(log.title),'',log.title) ) as value";
        }

        return title;
    }


    /**
     * Метод для получения данных для полей.
     *
     * @deprecated Используйте метод с параметром Set<Integer>.
     */
    @Deprecated
    public HashMap<Integer, String> getValuesForPids(List<Integer> pids, int cid) {
        // Turning the list into a set drops duplicates and the list's order.
        return getValuesForPids(new HashSet<>(pids), cid);
    }
    /**
     * The result is keyed by parameter id, in the order of the preference list returned by
     * prefDao. Text, e-mail, flag, date and phone come from ContractDao's attributes; the other
     * types are loaded by type, each at most once per call, the first time that type appears.
     * Parameters without a value are left out. On error the map built so far is returned and the
     * error is printed.
     */
    public HashMap<Integer, String> getValuesForPids(Set<Integer> pids, int contractId) {

        HashMap<Integer, String> values = new LinkedHashMap<Integer, String>();

        try( ContractParameterPrefDao prefDao = new ContractParameterPrefDao(con);
             ContractDao contractDao = new ContractDao(con, 0) )
        {
            final Map<Integer, EntityAttr> attrMap = contractDao
                    .getContractParameters( contractId, pids );

            Map<Integer, ContractAddressParamValue> addressMap = null;
            Map<Integer, ContractEmailParamValue> emailMap = null;
            Map<Integer, Hashtable<String, Integer>> servicingMap = null;
            Map<String, String> directory = null;
            Map<Integer, ListParamValue> listMap = null;
            Map<Integer, ContractParamValue> contractRefMap = null;
            Map<Integer, MultiListParamValues> multiListMap = null;

            for (ContractParameterPref pref : prefDao
                    .getContractParameterPrefList( pids ))
            {
                String value = null;
                switch (pref.getType()) {
                    case TYPE_TEXT: {
                        final EntityAttr strParam = attrMap.get( pref.getId() );
                        value = (strParam != null) ?
                                ((EntityAttrText) strParam).getValue()
                                : null;
                        break;
                    }
                    case TYPE_ADDRESS: {
                        if (addressMap == null) {
                            // Here the pids set narrows the loaded addresses; for lists,
                            // references and multi-selects all parameters are loaded and looked up
                            // by id.
                            addressMap = getAddressParamMap( contractId, pids );
                        }
                        ContractAddressParamValue address = addressMap.get( pref.getId() );
                        value = (address != null) ? address.getAddress() : null;
                        break;
                    }

                    case TYPE_EMAIL: {
                        final EntityAttr email = attrMap.get( pref.getId() );
                        value = (email!=null) ?
                                ((EntityAttrEmail) email).toString() : null;
                        break;
                    }

                    case TYPE_SERVICING_PERSON: {
                        if (servicingMap == null) {
                            servicingMap = new HashMap<>();
                            // Counts how often each val2 occurs per parameter. Example: rows "1",
                            // "1", "2" for one parameter, with directory titles A and B, give "A:
                            // 2; B: 1". Hashtable iteration order is unspecified, so the order of
                            // the parts can vary.
                            try (PreparedStatement ps = con.prepareStatement( "SELECT pid, val1, val2 FROM contract_parameter_type_4 WHERE cid=" + contractId )) {
                                ResultSet rs = ps.executeQuery();
                                while (rs.next()) {
                                    Integer pd = rs.getInt( 1 );
                                    String val2 = rs.getString( 3 );
                                    Hashtable<String, Integer> val = servicingMap.get( pd );
                                    if (val == null) {
                                        val = new Hashtable<>();
                                        val.put( val2, 1 );
                                        servicingMap.put( pd, val );
                                    } else {
                                        Integer integ = val.get( val2 );
                                        val.put( val2, (integ == null) ? 1 : integ + 1 );
                                    }
                                }
                                rs.close();
                            }
                        }
                        if (directory == null) {
                            directory = new HashMap<>();
                            try (PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM contract_parameter_type_4_directory" )) {
                                ResultSet rs = ps.executeQuery();
                                while (rs.next())
                                    directory.put( rs.getString( 1 ), rs.getString( 2 ) );
                                rs.close();
                            }
                        }
                        Hashtable<String, Integer> val = servicingMap.get( pref.getId() );
                        if (val != null) {
                            StringBuilder buf = new StringBuilder();
                            for (Map.Entry<String, Integer> ent : val.entrySet()) {
                                String title = directory.get( ent.getKey() );
                                Integer integ = ent.getValue();
                                // Keys with no directory title are skipped, so the text can be
                                // empty even when rows exist.
                                if ((title != null) && (integ != null)) {
                                    if (buf.length() > 0)
                                        buf.append( "; " );
                                    buf.append( title );
                                    buf.append( ": " );
                                    buf.append( integ );
                                }
                            }
                            value = buf.toString();
                        }
                        break;
                    }

                    case TYPE_FLAG: {
                        final EntityAttr bool = attrMap.get( pref.getId() );
                        value = (bool != null) ?
                                Utils.booleanToStringInt( ((EntityAttrBoolean)bool).getValue() )
                                : null;
                        break;
                    }

                    case TYPE_DATE: {
                        final EntityAttr date = attrMap.get( pref.getId() );
                        value = (date != null) ?
                                TimeUtils.formatDate( ((EntityAttrDate) date).getValue() )
                                : null;
                        break;
                    }

                    case TYPE_LIST: {
                        if (listMap == null) {
                            listMap = getListParamValueMap( contractId, null );
                        }
                        final ListParamValue paramValue = listMap.get( pref.getId() );
                        value = paramValue != null ? paramValue.toString() : null;
                        break;
                    }

                    case TYPE_CONTRACT_REF: {
                        if (contractRefMap == null) {
                            contractRefMap = getContractParamValueMap( contractId );
                        }
                        final ContractParamValue param = contractRefMap.get( pref.getId() );

                        value = param == null ? null : param.getTitle();
                        // A reference without a title becomes an empty string when pids were
                        // given, so the parameter still appears in the result; with null pids it
                        // is left out.
                        if( (value == null) && (pids!=null) ) {
                            value = "";
                        }
                        break;
                    }

                    case TYPE_PHONE: {
                        final EntityAttr phone = attrMap.get( pref.getId() );
                        value = (phone != null) ?
                                ((EntityAttrPhone) phone).toString()
                                : null;
                        break;
                    }

                    case TYPE_MULTILIST: {
                        if (multiListMap == null) {
                            multiListMap = getMultiListParamValueMap( contractId, null );
                        }
                        final MultiListParamValues multiListParamValues = multiListMap.get( pref.getId() );
                        value = multiListParamValues != null ?
                                multiListParamValues.toStringValue()
                                : null;
                        break;
                    }

                    default:
                        break;
                }

                // A null value means the parameter is not set, so it gets no entry rather than a
                // null one.
                if (value != null) {
                    values.put( pref.getId(), value );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Возвращает значение параметра договора в виде строки
     *
     * @return значение параметра или null
     */
    public String getTextlikeParam(int contractId, int pid) {
        // Non-positive ids give null without any query. Otherwise it loads just this one parameter
        // through getValuesForPids and returns null when no value was produced.
        if (contractId > 0 && pid > 0) {
            HashMap<Integer, String> v = getValuesForPids(new HashSet<Integer>() {{
                add(pid);
            }}, contractId);
            return v.getOrDefault(pid, null);
        }

        return null;
    }


    /**
     * Only found preferences are cached. A missing id throws every time and does not leave a
     * negative entry behind.
     */
    public ContractParameterPref getParamPref( int parameterId )
            throws BGException
    {
        if (parameterIdTypeMap == null) {
            parameterIdTypeMap = new HashMap<Integer, ContractParameterPref>();
        }
        ContractParameterPref result = parameterIdTypeMap.get( parameterId );
        if (result == null) {
            try( ContractParameterPrefDao prefDao = new ContractParameterPrefDao(con) )
            {
                result = prefDao.get( parameterId );
                if (result == null) {
                    throw new BGException( "Type parameterId not found!" );
                }
                parameterIdTypeMap.put( parameterId, result );
            }
        }
        return result;
    }

    /**
     * Таблица параметров - ссылок на договоры
     *
     * @param cid - Ключ договора
     * @return Значения параметров-ссылок по id параметра
     * @throws BGException
     */
    public Map<Integer, ContractParamValue> getContractParamValueMap(int cid) throws BGException {
            // The map key and the value's id are both the parameter id, not the referenced
            // contract's id. Rows whose referenced contract is missing, or has a blank title, are
            // skipped.
            Map<Integer, ContractParamValue> result = new HashMap<>();
        try {
            PreparedStatement ps = con.prepareStatement("SELECT t1.pid, contract.title, contract.comment FROM contract_parameter_type_8 AS t1 LEFT JOIN contract ON contract.id=t1.val WHERE t1.cid=?");
            ps.setInt(1, cid);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                if( Utils.notBlankString( rs.getString( 2 ) ) ) {
                    ContractParamValue value = new ContractParamValue();
                    value.setId(rs.getInt(1));
                    value.setTitle(rs.getString(2));
                    value.setComment(rs.getString(3));
                    result.put(value.getId(), value);
                }
            }
            rs.close();
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }

        return result;
    }

    @Override
    public void close() throws BGException {
        // Only the statements cached by createPs are closed. The connection stays with the caller,
        // and the first close that fails stops the loop.
        try {
            for (PreparedStatement ps : psCache.values()) {
                ps.close();
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }
}
