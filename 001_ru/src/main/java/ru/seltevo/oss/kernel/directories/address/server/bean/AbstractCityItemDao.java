/*
 * Shared DAO logic for directory entries tied to a city, stored in a table with id, cityid and
 * title columns. A row becomes a bean through the base id/title mapping, plus a City that carries
 * only the cityid value. updateImpl writes a bean with UPDATE when its id already has a row, and
 * otherwise with INSERT, then stores the generated key back into the bean. Lookups and lists
 * filter by title and city, and searchStreetList fills one page of a caller's SearchResult for
 * subclasses such as the area DAO.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.Function;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.CityItem;

/**
 * Абстрактный Dao с городом
 *
 */
abstract class AbstractCityItemDao<B extends CityItem> extends AbstractAddressDao<B> implements Directory<B> {

    public AbstractCityItemDao(Connection con, String tableName) {
        super(con, tableName);
    }

    @Override
    protected B getFromRS(ResultSet rs) throws SQLException, BGException {
        // Only the city's id is set here; its title and other fields are not loaded.
        City city = new City();
        city.setId(rs.getInt("cityid"));

        B b = super.getBaseFromRS(rs);
        b.setCity(city);

        return b;
    }

    @Override
    protected void updateImpl(B b) throws BGException, SQLException {
        B old = b.getId() > 0 ? get(b.getId()) : null;
        boolean update = old != null;

        // Both branches bind the same three parameters in the same order: cityid, title, id. For
        // example, an existing id 7 gives UPDATE ... SET cityid=?, title=? WHERE id=?.
        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET cityid=?, title=?" + (update ? " WHERE " : ", ") + "id=?";

        try (var ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setInt(index++, b.getCity().getId());
            ps.setString(index++, b.getTitle());

            ps.setInt(index++, b.getId());
            ps.executeUpdate();

            if (!update) {
                b.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    @Override
    public List<B> list() throws BGException {
        return super.list(null, "title");
    }

    @Override
    public B get(String title) throws BGException {
        return super.get("title=?", title);
    }

    public B get(String title, int cityId) throws BGException {
        return super.get("title=? AND cityid=?", title, cityId);
    }

    public List<B> list(int cityId, String title) throws BGException {
        // Each filter is a flag/value pair, and a true flag switches that condition off. cityId 0
        // disables the city filter, and the title "Le" becomes the prefix pattern "Le%".
        return super.list("(? OR cityid=?) AND (? OR title LIKE ?)", "title",
                cityId <= 0, cityId,
                Utils.isBlankString(title), title + '%');
    }

    protected <T> void searchStreetList(SearchResult<T> searchResult, int cityId, String mask, Function<ResultSet, T> function) {
        if (null != searchResult) {
            Page page = searchResult.getPage();
            List<T> list = searchResult.getList();

            // The mask is bound unchanged, so any LIKE wildcards must come from the caller. With
            // no city and no mask, every row is returned, ordered by title.
            String query = "SELECT SQL_CALC_FOUND_ROWS * FROM "
                    + tableName + " AS item"
                    + " WHERE true"
                    + (cityId > 0 ? " AND item.cityid=?" : "")
                    + (null != mask && !mask.isEmpty() ? " AND item.title LIKE ?" : "")
                    + " ORDER BY item.title"
                    + (page != null ? page.sqlLimit() : "");

            try (var ps = con.prepareStatement(query)) {
                int index = 1;
                if (cityId > 0)
                    ps.setInt(index++, cityId);

                if (null != mask && !mask.isEmpty())
                    ps.setString(index++, mask);

                try (var rs = ps.executeQuery()) {
                    while (rs.next()) {
                        list.add(function.apply(rs));
                    }
                }
                // The count is read on the same connection right after the SQL_CALC_FOUND_ROWS
                // query, so it covers all matches rather than only this page.
                if (page != null)
                    page.setRecordCount(ServerUtils.foundRows(con));
            } catch (Exception ex) {
                // Any failure is printed and swallowed: the method returns normally, and the list
                // keeps whatever rows were added before the error.
                ex.printStackTrace();
            }
        }
    }

}
