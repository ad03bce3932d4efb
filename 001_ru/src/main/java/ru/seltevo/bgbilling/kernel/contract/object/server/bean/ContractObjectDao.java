/*
 * Stores and reads contract objects, which are rows keyed by contract id (cid) in the table named
 * by tableName, and maps each row to a ContractObject. Callers can fetch one page of a contract's
 * objects with optional type and title filters, list all of them, insert or update one, or move
 * one up or down. Display order comes from the pos column: an insert first writes the row and then
 * sets pos to the new id, and orderObject swaps pos values with the nearest neighbour of the same
 * contract. The directories of object types and parameters are built on first use and then cached
 * in this DAO instance.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectType;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityAttrDao;

/**
 * DAO для работы с объектами договора
 */
public class ContractObjectDao extends AbstractEntityAttrDao<ContractObject> {

    /**
     * Bound to the caller's connection and user id; the base class receives the fixed settings
     * shared by every contract-object DAO.
     */
    public ContractObjectDao(Connection con, int userId) {
        super(con, 0, userId, "object", "object", CONTRACT_OBJECT_SUPPORT);
    }

    @Override
    public Directory<? extends EntitySpec> getEntitySpecDirectory() throws BGException {
        // Built only on the first call and reused afterwards, so every later call on this DAO sees
        // the same read-only type directory.
        if (entitySpecDirectory == null) {
            entitySpecDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(ContractObjectType.class, con, 0, true);
        }
        return entitySpecDirectory;
    }

    @Override
    protected Directory<? extends EntitySpecAttr> getEntitySpecAttrDirectory() throws BGException {
        // Cached the same way as the type directory: it is created once per DAO and read-only.
        if (entitySpecAttrDirectory == null) {
            entitySpecAttrDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(ContractObjectParam.class, con, 0, true);
        }
        return entitySpecAttrDirectory;
    }

    /**
     * Fills the caller's SearchResult in place: rows are appended to its list and the total count
     * is set on its page. A typeId of zero or less and a blank title both mean no filter. Example:
     * contractId 5, typeId 3 and title "^Port" build "... WHERE cid=5 AND type_id=3 AND title
     * REGEXP ? ORDER BY pos" followed by the page's LIMIT clause.
     */
    public void contractObjectTable(SearchResult<ContractObject> searchResult, int contractId, String titleFilter, int typeId) throws BGException {

        List<ContractObject> list = searchResult.getList();
        Page page = searchResult.getPage();

        StringBuilder query = new StringBuilder();
        query.append("SELECT SQL_CALC_FOUND_ROWS * FROM ").append(tableName)
                .append(" WHERE cid=").append(contractId);
        if (typeId > 0) {
            query.append(" AND type_id=").append(typeId);
        }

        // The title is a MySQL regular expression, not a plain substring, and it is bound as the
        // only parameter.
        if (Utils.notBlankString(titleFilter)) {
            query.append(" AND title REGEXP ?");
        }

        // Sorting by pos keeps this page in the same order that list() returns and orderObject
        // changes.
        query.append(" ORDER BY pos").append(page.sqlLimit());


        try (PreparedStatement ps = con.prepareStatement(query.toString())) {
            if (Utils.notBlankString(titleFilter)) {
                ps.setString(1, titleFilter);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(getFromRS(rs));
                }
            }

            // SQL_CALC_FOUND_ROWS makes the server count every matching row and ignore the LIMIT.
            // The count is taken here on the same connection right after the select, so the page
            // gets the full match count rather than the size of this page.
            page.setRecordCount(ServerUtils.foundRows(con));
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    @Override
    protected ContractObject getFromRS(ResultSet rs, boolean loadAttributes) throws SQLException, BGException {
        ContractObject result = new ContractObject();
        result.setId(rs.getInt("id"));
        result.setContractId(rs.getInt("cid"));
        result.setTitle(rs.getString("title"));
        result.setTypeId(rs.getInt("type_id"));
        result.setDateFrom(rs.getDate("date1"));
        result.setDateTo(rs.getDate("date2"));
        result.setPosition(rs.getInt("pos"));
        return result;
    }

    @Override
    protected void updateImpl(ContractObject contractObject) throws BGException, SQLException {
        // An id above zero selects UPDATE, and anything else selects INSERT. Both use MySQL's SET
        // form, so id 0 gives "INSERT INTO t SET title=?, ..." and id 7 gives the same SET clause
        // plus "WHERE id=?" bound to 7.
        boolean isUpdate = contractObject.getId() > 0;

        String set = " SET title=?, date1=?, date2=?, cid=?, type_id=?";
        String prefix = isUpdate ? "UPDATE " + tableName : "INSERT INTO " + tableName;
        String query = prefix + set;
        if (isUpdate) {
            query = query + " WHERE id=?";
        }
        // Generated keys are requested so that an insert's new id can be read back below.
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            // A null title is stored as an empty string, and other titles lose their leading and
            // trailing whitespace.
            ps.setString(1, contractObject.getTitle() != null ? contractObject.getTitle().trim() : "");
            ps.setDate(2, TimeUtils.convertDateToSqlDate(contractObject.getDateFrom()));
            ps.setDate(3, TimeUtils.convertDateToSqlDate(contractObject.getDateTo()));
            ps.setInt(4, contractObject.getContractId());
            ps.setInt(5, contractObject.getTypeId());
            if (isUpdate) {
                ps.setInt(6, contractObject.getId());
            }
            ps.executeUpdate();
            if (!isUpdate) {
                // The new id is written back into the caller's object, and updateSortPosition then
                // depends on it.
                contractObject.setId(ServerUtils.lastInsertId(ps));
            }
        }
        // pos is not in the SET clause, so only new rows get a position and an update never moves
        // an object.
        if (!isUpdate) {
            updateSortPosition(contractObject);
        }
    }

    /**
     * Изменяет позицию для вставки нового договорного объекта в самый конец таблицы
     */
    private void updateSortPosition(ContractObject contractObject) throws SQLException {
        // The row's own id becomes its position. An object inserted with id 42 therefore gets pos
        // 42 and sorts after every row whose pos is lower.
        try (PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET pos=? WHERE id=?")) {
            ps.setInt(1, contractObject.getId());
            ps.setInt(2, contractObject.getId());
            ps.executeUpdate();
        }
    }

    /**
     * Возвращает все объекты договора
     */
    public List<ContractObject> list(int contractId) throws BGException {
        // Returns every object of the contract, ordered by pos, through the base class's filtered
        // list.
        return super.list("cid=?", "pos", contractId);
    }

    /**
     * Изменяет сортировку договорных объектов
     */
    public void orderObject(int id, boolean up) throws BGException {
        // Moving up picks the row of the same contract with the highest pos below this object's
        // pos. Moving down picks the lowest pos above it. The id check keeps the object itself
        // from matching.
        String query;
        if (up) {
            query = "SELECT id, pos FROM " + tableName + " WHERE cid=? AND pos<? AND id!=? ORDER BY pos DESC LIMIT 1";
        } else {
            query = "SELECT id, pos FROM " + tableName + " WHERE cid=? AND pos>? AND id!=? ORDER BY pos ASC LIMIT 1";
        }

        PreparedStatement ps = null;
        try {
            ContractObject contractObject = get(id);
            ps = con.prepareStatement(query);
            ps.setInt(1, contractObject.getContractId());
            ps.setInt(2, contractObject.getPosition());
            ps.setInt(3, id);
            ResultSet rs = ps.executeQuery();
            // If there is no neighbour, the object is already first or last and nothing changes.
            if (rs.next()) {
                int contrObjectId = rs.getInt(1);
                int contrObjectPos = rs.getInt(2);
                ps.close();
                // Swaps the two positions with one statement run twice. Example: moving up object
                // A with pos 10 past neighbour B with pos 7 gives B pos 10 and A pos 7.
                ps = con.prepareStatement("UPDATE " + tableName + " SET pos=? WHERE id=?");
                ps.setInt(1, contractObject.getPosition());
                ps.setInt(2, contrObjectId);
                ps.executeUpdate();
                ps.setInt(1, contrObjectPos);
                ps.setInt(2, id);
                ps.executeUpdate();
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            throw new BGException(e);
        } finally {
            // Closing the statement also closes its result set; closing twice has no effect.
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    // the original outcome is kept
                }
            }
        }
    }
}
