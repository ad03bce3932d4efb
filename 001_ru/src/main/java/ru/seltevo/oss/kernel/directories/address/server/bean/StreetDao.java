/*
 * Data access for streets in the address_street table, built on the shared city-item DAO.
 * getPostIndex reads one street's postal index. search finds streets by the words of a title
 * matched against the combined "city, street" text, with an optional city title and paging. SQL
 * errors in these two methods are rethrown wrapped in BGException.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

public class StreetDao extends AbstractCityItemDao<Street> {

    public StreetDao(Connection con) {
        super(con, "address_street");
    }

    @Override
    protected Street newBean() {
        return new Street();
    }

    /**
     * Returns the first column of the row, or null when no street has this id or its index is
     * NULL.
     */
    public String getPostIndex(int streetId) throws BGException {
        String index = null;

        try {
            try (PreparedStatement ps = con.prepareStatement("SELECT p_index FROM " + tableName + " WHERE id=?")) {
                ps.setInt(1, streetId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        index = rs.getString(1);
                    }
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }

        return index;
    }

    /**
     * cityId is used only in this fallback for blank filters. The query built below does not
     * filter by it.
     */
    public List<Street> search(int cityId, String title, String cityTitle, Page page) throws BGException {
        if (Utils.isBlankString(title) && Utils.isBlankString(cityTitle)) {
            return list(cityId, title);
        }

        try {
            StringBuilder sb = new StringBuilder();
            // tt joins the two titles as "City, Street" so search words can match across both. It
            // is tested in HAVING because it is a select alias.
            sb.append("SELECT street.*, city.title as cityTitle, CONCAT(city.title, ', ', street.title) as tt FROM " + tableName + " as street");
            sb.append(" LEFT JOIN address_city as city ON city.id=street.cityid");
            // the first parameter turns the city filter off when no city title is given
            sb.append(" WHERE (? OR city.title LIKE ?)");

            // Splitting a title with leading spaces, such as " main st", yields ["", "main",
            // "st"], so empty words are skipped below. n ends on the first longest word, here
            // "main". That word is used in the WHERE prefilter, and every non-empty word must then
            // appear in tt.
            String[] args = Utils.notBlankString(title) ? title.split("\\s+") : new String[0];
            int n = 0;
            int nl = 0;

            if (Utils.notBlankString(title)) {
                sb.append(" AND (city.title LIKE ? OR street.title LIKE ?) HAVING");
                for (int i = 0; i < args.length; i++) {
                    if (args[i].length() > 0) {
                        if (args[i].length() > nl) {
                            n = i;
                            nl = args[i].length();
                        }
                        sb.append(" tt LIKE ? AND");
                    }
                }
                // Removes the trailing " AND". A non-blank title has at least one non-empty word,
                // so HAVING always keeps one condition.
                sb.setLength(sb.length() - 4);
            }
            sb.append(" ORDER BY street.title");

            // Page index is 1-based. A missing page or an index of 0 or below sets pageSize to 0,
            // which disables LIMIT. Therefore pageSize > 0 below implies that LIMIT was appended.
            int pageSize;
            int pageIndex;
            if (page != null) {
                pageSize = page.getPageSize();
                pageIndex = page.getPageIndex();
                if (pageIndex <= 0) {
                    pageSize = 0;
                }
            } else {
                pageSize = 0;
                pageIndex = 0;
            }
            if (pageSize > 0 && pageIndex > 0) {
                sb.append(" LIMIT ?, ?");
            }

            try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
                int idx = 0;
                // Values are bound in the order of the placeholders in the SQL text: the no-city
                // flag, the city pattern, the longest word twice, one pattern per non-empty word,
                // then offset and count.
                ps.setBoolean(++idx, Utils.isBlankString(cityTitle));
                ps.setString(++idx, "%" + cityTitle + "%");
                if (Utils.notBlankString(title)) {
                    ps.setString(++idx, "%" + args[n] + "%");
                    ps.setString(++idx, "%" + args[n] + "%");
                    for (int i = 0; i < args.length; i++) {
                        if (args[i].length() > 0) {
                            ps.setString(++idx, "%" + args[i] + "%");
                        }
                    }
                }
                if (pageSize > 0) {
                    // Converts the 1-based page to a row offset. For example, page 3 of size 20
                    // gives LIMIT 40, 20.
                    ps.setInt(++idx, (pageIndex - 1) * pageSize);
                    ps.setInt(++idx, pageSize);
                }

                List<Street> result = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // The attached City carries only its id and title.
                        City city = new City();
                        city.setId(rs.getInt("cityid"));
                        city.setTitle(rs.getString("cityTitle"));
                        Street street = getFromRS(rs);
                        street.setCity(city);
                        result.add(street);
                    }
                }
                return result;
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    @Override
    public List<Street> list() throws BGException {
        return super.list(null, "title");
    }

    /**
     * Does nothing when searchResult is null. Otherwise Street beans are built through the base
     * search, and if mapping a row throws, the error is logged and the mapper returns null.
     */
    public void searchStreetList(SearchResult<Street> searchResult, int cityId, String streetMask)
    {
        if(searchResult != null)
            super.searchStreetList(searchResult, cityId, streetMask, rs -> {
                try {
                    return getFromRS(rs);
                } catch (Exception ex) {
                    logger.error( ex);
                }
                return null;
            } );
    }
}
