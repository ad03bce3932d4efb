/*
 * City directory over the address_city table, whose rows carry id, title and country_id. Reads go
 * through getFromRS, which adds the country id to the base id/title mapping. updateImpl looks up
 * the bean's id to choose between UPDATE and INSERT, and after an insert it copies the generated
 * key into the bean. searchCityList fills a SearchResult with one page of cities filtered by
 * country and title mask, and stores the total match count in the page.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;

/**
 * Справчник "Города"
 *
 */
public class CityDao extends AbstractAddressDao<City> implements Directory<City> {

	public CityDao(Connection con) {
		super(con, "address_city");
	}

	@Override
	protected City newBean() {
		return new City();
	}

	@Override
	protected City getFromRS(ResultSet rs) throws SQLException, BGException {
		City b = super.getBaseFromRS(rs);
		b.setCountryId(rs.getInt("country_id"));

		return b;
	}

	@Override
	protected void updateImpl(City b) throws BGException, SQLException {
		// UPDATE is chosen only when the id is above zero and a row with that id already exists;
		// id 0 or an unknown id leads to an insert.
		City old = b.getId() > 0 ? get(b.getId()) : null;
		boolean update = old != null;

		String sqlQuery = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET country_id=?, title=?" + (update ? " WHERE id=?" : ", id=?");

		try (var ps = con.prepareStatement(sqlQuery, Statement.RETURN_GENERATED_KEYS)) {
			int index = 1;
			ps.setInt(index++, b.getCountryId());
			ps.setString(index++, b.getTitle());
			ps.setInt(index++, b.getId());
			ps.executeUpdate();
			if (!update) {
				b.setId(ServerUtils.lastInsertId(ps));
			}
		}
	}

	@Override
	public List<City> list() throws BGException {
		return super.list(null, "title");
	}

	public List<City> list(int countryId, String title) throws BGException {
		// A countryId of 0 or less, or a blank title, switches off that condition. For example,
		// countryId 3 with "Mo" selects cities of country 3 whose title starts with "Mo".
		return super.list("(? OR country_id=?) AND (? OR title LIKE ?)", "title", countryId <= 0, countryId, Utils.isBlankString(title), title + '%');
	}

	@Override
	public City get(String title) throws BGException {
		return super.get("title=?", title);
	}

	public City get(String title, int countryId) throws BGException {
		return super.get("title=? AND country_id=?", title, countryId);
	}

	public void searchCityList(SearchResult<City> searchResult, int countryId, String cityMask) throws BGException {
		if (null != searchResult) {
			Page page = searchResult.getPage();
			List<City> list = searchResult.getList();

			// Placeholders are appended in the same order as the binds below, country first and
			// then mask, so the two checks must stay in step.
			String query = "SELECT SQL_CALC_FOUND_ROWS * FROM "
					+ tableName + " AS city"
					+ " WHERE true"
					+ (countryId > 0 ? " AND city.country_id=?" : "")
					+ (null != cityMask && !cityMask.isEmpty() ? " AND city.title LIKE ?" : "")
					+ " ORDER BY city.title"
					+ (page != null ? page.sqlLimit() : "");

			try (var ps = con.prepareStatement(query)) {
				int index = 1;
				if (countryId > 0)
					ps.setInt(index++, countryId);

				if (null != cityMask && !cityMask.isEmpty())
					ps.setString(index++, cityMask);

				try (var rs = ps.executeQuery()) {
					while (rs.next()) {
						list.add(getFromRS(rs));
					}
				}
				if (page != null)
					page.setRecordCount(ServerUtils.foundRows(con));
			} catch (Exception ex) {
				throw new BGException(ex);
			}
		}
	}



}
