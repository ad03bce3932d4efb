/*
 * Reads, replaces and deletes key/value settings in the address_config table, where each row
 * belongs to a table id and a record id. Every method uses the one Connection passed to the
 * constructor and none of them closes it. Exceptions are printed and swallowed, so a failed read
 * returns an empty map or null and a failed write returns normally. deleteAddressParams removes a
 * city's settings together with those of its streets, areas and quarters by passing id lists to
 * deleteExctraAddressParams.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.Utils;

public class ParameterDao {

    private Connection con = null;

    public ParameterDao(Connection con) {
        this.con = con;
    }

    /**
     * Collects every key/value row for the table id and record into a map. If one key appears in
     * several rows, the row read last wins. The map is empty when no row matches or the query
     * fails.
     */
    public Map<String, String> getAddressParams(String tableId, int recordId) {
        Map<String, String> map = new HashMap<String, String>();
        String sql = "SELECT * FROM address_config WHERE table_id=? AND record_id=?";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, tableId);
            ps.setInt(2, recordId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    map.put(rs.getString("key"), rs.getString("value"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Loops over all matching rows and keeps the value of the last one. Returns null when no row
     * matches, when the query fails or when the stored value is SQL NULL.
     */
    public String getAddressParam(String tableId, int recordId, String key) {
        String result = null;
        String sql = "SELECT * FROM address_config WHERE table_id=? AND record_id=? AND address_config.key=?";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, tableId);
            ps.setInt(2, recordId);
            ps.setString(3, key);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result = rs.getString("value");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Replaces one key's value by deleting every row for that key and inserting a single new row,
     * so duplicate rows for the key collapse to one.
     */
    public void updateAddressParams(String tableId, int recordId, String key, String value) {
        Boolean autoCommit = null;
        Savepoint savepoint = null;
        try {
            autoCommit = con.getAutoCommit();
            // When auto-commit is on, the method runs its own transaction. Otherwise it is inside
            // the caller's transaction and only sets a savepoint, so a failure undoes just these
            // two statements.
            if (autoCommit)
                con.setAutoCommit(false);
            else
                savepoint = con.setSavepoint();

            String sql = null;
            sql = "DELETE FROM address_config WHERE table_id=? AND record_id=? AND address_config.key=? ";
            PreparedStatement psDelete = con.prepareStatement(sql);
            psDelete.setString(1, tableId);
            psDelete.setInt(2, recordId);
            psDelete.setString(3, key);
            psDelete.executeUpdate();
            psDelete.close();

            sql = "INSERT INTO address_config SET table_id=?, value=?, record_id=?, address_config.key=?";
            PreparedStatement psUpdate = con.prepareStatement(sql);
            psUpdate.setString(1, tableId);
            psUpdate.setString(2, value);
            psUpdate.setInt(3, recordId);
            psUpdate.setString(4, key);
            psUpdate.executeUpdate();
            psUpdate.close();

            // Commits only a transaction this method opened. Inside a caller's transaction,
            // committing is left to the caller.
            if (autoCommit)
                con.commit();
        } catch (Exception e) {
            e.printStackTrace();
            // The savepoint is set only when auto-commit was already off, so the two branches
            // never both apply. autoCommit stays null if getAutoCommit itself threw, and then
            // nothing is rolled back.
            try {
                if (savepoint != null)
                    con.rollback(savepoint);
                else if (Boolean.TRUE.equals(autoCommit))
                    con.rollback();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            // Restores auto-commit only when it was on at entry, on success and on failure alike.
            if (Boolean.TRUE.equals(autoCommit)) {
                try {
                    con.setAutoCommit(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * For address_city, first collects the ids of streets, areas and quarters whose cityid is this
     * record and deletes their settings. The record's own settings are then deleted for every
     * table id.
     */
    public void deleteAddressParams(String tableId, int recordId) {
        try {
            String sql = null;
            List<Integer> streetIdList = new ArrayList<Integer>();
            List<Integer> areaIdList = new ArrayList<Integer>();
            List<Integer> quarterIdList = new ArrayList<Integer>();

            if (tableId.equals("address_city")) {
                sql = "SELECT * FROM address_street WHERE cityid=?";
                PreparedStatement streetPS = con.prepareStatement(sql);
                streetPS.setInt(1, recordId);
                ResultSet rs = streetPS.executeQuery();
                while (rs.next())
                    streetIdList.add(rs.getInt("id"));

                sql = "SELECT * FROM address_area WHERE cityid=?";
                PreparedStatement areaPS = con.prepareStatement(sql);
                areaPS.setInt(1, recordId);
                rs = areaPS.executeQuery();
                while (rs.next())
                    areaIdList.add(rs.getInt("id"));

                sql = "SELECT * FROM address_quarter WHERE cityid=?";
                PreparedStatement quarterPS = con.prepareStatement(sql);
                quarterPS.setInt(1, recordId);
                rs = quarterPS.executeQuery();
                while (rs.next())
                    quarterIdList.add(rs.getInt("id"));

                rs.close();
                streetPS.close();
                areaPS.close();
                quarterPS.close();

                // Empty id lists are skipped, because an empty text would also fail the pattern
                // check in deleteExctraAddressParams.
                if (areaIdList.size() > 0)
                    deleteExctraAddressParams("address_area", Utils.toString(areaIdList, 0), null);

                if (streetIdList.size() > 0)
                    deleteExctraAddressParams("address_street", Utils.toString(streetIdList, 0), null);

                if (quarterIdList.size() > 0)
                    deleteExctraAddressParams("address_quarter", Utils.toString(quarterIdList, 0), null);
            }
            deleteExctraAddressParams(tableId, String.valueOf(recordId), null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes settings for one table id and a list of record ids given as SQL text. A null key
     * removes every key, and a non-null key removes only that key. For example, recordId "3,7"
     * with a null key gives "... record_id IN (3,7)".
     */
    public void deleteExctraAddressParams(String tableId, String recordId, String key) {
        try {
            // recordId is put into the SQL text, so only a plain list of numbers is accepted
            if (recordId == null || !recordId.matches("[\\d\\s,-]+"))
                return;

            String sql = null;
            if (key == null)
                sql = "DELETE FROM address_config WHERE table_id=? AND record_id IN (" + recordId + ")";
            else
                sql = "DELETE FROM address_config WHERE table_id=? AND address_config.key=? AND record_id IN ("
                        + recordId + ")";

            PreparedStatement psDelete = con.prepareStatement(sql);
            psDelete.setString(1, tableId);

            // The key is the second placeholder only when it is present. The record ids are
            // already in the SQL text and have no placeholder.
            if (key != null)
                psDelete.setString(2, key);

            psDelete.executeUpdate();
            psDelete.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
