/*
 * Country directory over the address_country table, mapping each row to a Country that holds only
 * id and title. updateImpl checks whether the bean's id already has a row to pick UPDATE or
 * INSERT, and after an insert it stores the generated key in the bean. The list and get methods
 * filter or match by title, while searchCountryList fills one page of a SearchResult and sets that
 * page's total count.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

/**
 * Справчник "Страны"
 */
public class CountryDao extends AbstractAddressDao<Country> implements Directory<Country> {

	public CountryDao(Connection con) {
		super(con, "address_country");
	}

	@Override
	protected Country newBean() {
		return new Country();
	}

	@Override
	protected Country getFromRS(ResultSet rs) throws SQLException, BGException {
		return super.getBaseFromRS(rs);
	}

	@Override
	protected void updateImpl(Country b) throws BGException, SQLException {
		// A null bean fails here with NullPointerException before any query runs.
		Objects.requireNonNull(b);
		Country old = b.getId() > 0 ? get(b.getId()) : null;
		boolean update = old != null;

		// For example, an existing id 4 gives UPDATE address_country SET title=? WHERE id=?;
		// otherwise the statement is INSERT INTO address_country SET title=?, id=?.
		String sqlQuery = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?" + (update ? " WHERE id=?" : ", id=?");

		try (var ps = con.prepareStatement(sqlQuery, Statement.RETURN_GENERATED_KEYS)) {
			int index = 1;
			ps.setString(index++, b.getTitle());
			ps.setInt(index++, b.getId());
			ps.executeUpdate();
			if (!update) {
				b.setId(ServerUtils.lastInsertId(ps));
			}
		}
	}

	@Override
	public List<Country> list() throws BGException {
		return super.list(null, "title");
	}

	public List<Country> list(String title) throws BGException {
		// A blank title makes the flag true and returns every country; otherwise only titles
		// starting with the given text match, ordered by title.
		return super.list("(? OR title LIKE ?)", "title", Utils.isBlankString(title), title + '%');
	}

	@Override
	public Country get(String title) throws BGException {
		return super.get("title=?", title);
	}

	public void searchCountryList(SearchResult<Country> searchResult, String countryMask) throws BGException {
		if (null != searchResult) {
			Page page = searchResult.getPage();
			List<Country> list = searchResult.getList();

			String query = "SELECT SQL_CALC_FOUND_ROWS * FROM "
					+ tableName + " AS country"
					+ " WHERE true"
					+ (null != countryMask && !countryMask.isEmpty() ? " AND country.title LIKE ?" : "")
					+ " ORDER BY country.title"
					+ (page != null ? page.sqlLimit() : "");

			try (var ps = con.prepareStatement(query)) {
				int index = 1;

				// The mask goes to LIKE unchanged, so the caller must supply any wildcards.
				if (null != countryMask && !countryMask.isEmpty())
					ps.setString(index++, countryMask);

				try (var rs = ps.executeQuery()) {
					while (rs.next()) {
						list.add(getFromRS(rs));
					}
				}
				if (page != null)
					page.setRecordCount(ServerUtils.foundRows(con));
				ps.close();
			} catch (Exception ex) {
				throw new BGException(ex);
			}
		}
	}
}
