/*
 * House directory over the address_house table, where a house is a street id plus a numeric house
 * number and a text fraction, with optional area, quarter, postal index, amount and comment.
 * getFromRS maps only the house table's own columns; get(int) and the filtered list join street,
 * city, area and quarter to add their titles and the city id. updateImpl validates the bean,
 * rejects a second house with the same street, number and fraction, then updates or inserts it.
 * The search and list methods fill pages and set their total counts from the found-rows count.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

/**
 * Справочник "Дома"
 *
 */
public class HouseDao extends AbstractAddressDao<House> {

	public HouseDao(Connection con) {
		super(con, "address_house");
	}

	@Override
	protected House newBean() {
		return new House();
	}

	@Override
	protected House getFromRS(ResultSet rs) throws SQLException, BGException {
		// The builder fills only house-table columns; the city id and all titles stay unset until
		// callers copy them from joined columns.
		@SuppressWarnings("deprecation")
		House b = House.builder()
				.setId(rs.getInt("id"))
				.setAreaId(rs.getInt("areaid"))
				.setQuarterId(rs.getInt("quarterid"))
				.setStreetId(rs.getInt("streetid"))
				.setHouse(rs.getInt("house"))
				.setFrac(rs.getString("frac"))
				.setPostIndex(rs.getString("box_index"))
				.setAmount(rs.getInt("amount"))
				.setComment(rs.getString("comment"))
				.build();
		return b;
	}

	@Override
	protected void updateImpl(House b) throws BGException, SQLException {
		// A negative street id, house number or amount is rejected before any query runs, and an
		// amount of -1 is caught by the house check.
		if (b.getStreetId() < 0)
			throw new BGException("house.getStreetId() < 0");

		if (b.getHouse() < 0 || b.getAmount() == -1)
			throw new BGException("house.getHouse() < 0");

		if (b.getAmount() < 0)
			throw new BGException("house.getAmount() < 0");

		// This returns 0 when no house with this street, number and fraction exists.
		int houseId = get(b.getStreetId(), b.getHouse(), b.getFrac());

		// For example, saving a new house (id 0) on street 5, number 10, fraction "" throws when
		// row 42 already holds that address; re-saving row 42 itself passes.
		if (houseId > 0 && b.getId() != houseId) {
			throw new BGMessageException("Дом уже имеется");
		}

		// UPDATE runs when b's row exists, also when its street, number or fraction change. In
		// every other case an INSERT carrying b's id is issued.
		boolean update = b.getId() > 0 && get(b.getId()) != null;
		String query = (update ? "UPDATE " : "INSERT INTO ") + "address_house"
				+ " SET"
				+ " areaid=?, quarterid=?, streetid=?, "
				+ " house=?, frac=?, box_index=?, amount=?, comment=?"
				+ (update ? " WHERE id=?" : ", id=?");

		try (var ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			int index = 1;
			ps.setInt(index++, b.getAreaId());
			ps.setInt(index++, b.getQuarterId());
			ps.setInt(index++, b.getStreetId());
			ps.setInt(index++, b.getHouse());
			ps.setString(index++, b.getFrac());
			ps.setString(index++, b.getPostIndex());
			ps.setInt(index++, b.getAmount());
			ps.setString(index++, b.getComment());
			ps.setInt(index++, b.getId());
			ps.executeUpdate();

			if (!update) {
				b.setId(ServerUtils.lastInsertId(ps));
			}
		}
	}

	@Override
	public House get(int id) throws BGException {
		try {
			// The house table has no city column, so the city is reached through the street's
			// cityid.
			StringBuilder sb = new StringBuilder(500)
					.append("SELECT SQL_CALC_FOUND_ROWS ")
					.append("house.*, city.id, city.title, area.title, street.title, quarter.title")
					.append(" FROM ").append(tableName).append(" as house");
			sb.append(" LEFT JOIN address_street as street ON street.id=house.streetid");
			sb.append(" LEFT JOIN address_city AS city ON city.id=street.cityid");
			sb.append(" LEFT JOIN address_area as area ON area.id=house.areaid");
			sb.append(" LEFT JOIN address_quarter as quarter ON quarter.id=house.quarterid");
			sb.append(" WHERE house.id=?");

			PreparedStatement ps = con.prepareStatement(sb.toString());
			ps.setInt(1, id);

			ResultSet rs = ps.executeQuery();

			House b;
			// An unknown id yields null, and updateImpl relies on that null to choose INSERT.
			if (rs.next()) {
				b = getFromRS(rs);
				b.setCityId(rs.getInt("city.id"));
				b.setCityTitle(rs.getString("city.title"));
				b.setAreaTitle(rs.getString("area.title"));
				b.setStreetTitle(rs.getString("street.title"));
				b.setQuarterTitle(rs.getString("quarter.title"));
			} else {
				b = null;
			}
			rs.close();
			ps.close();

			return b;
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}

	/**
	 * houseFrac is split into number and fraction by House.getHouseAndFrac, and then street,
	 * number and fraction must all match exactly.
	 */
	public House get(String houseFrac, int streetId) throws BGException {
		Object[] hf = House.getHouseAndFrac(houseFrac);
		return super.get("streetid=? AND house=? AND frac=?", streetId, ((Integer) hf[0]).intValue(), (String) hf[1]);
	}

	/**
	 * Looks up an existing house id for the duplicate check, so frac must be non-null. A fraction
	 * starting with "/" also matches the form without the slash: "/2" matches frac "/2" or "2". It
	 * returns the first match, or 0 if there is none.
	 */
	private int get(int streetid, int house, String frac) throws SQLException {
		int index = 1;
		int houseId = 0;

		StringBuffer query = new StringBuffer();
		query.append("SELECT id FROM address_house WHERE streetid=? AND house=?");
		if (frac.startsWith("/"))
			query.append(" AND ( frac=? OR frac=? )");
		else
			query.append(" AND frac=? ");

		PreparedStatement ps = con.prepareStatement(query.toString());
		ps.setInt(index++, streetid);
		ps.setInt(index++, house);
		ps.setString(index++, frac);
		if (frac.startsWith("/"))
			ps.setString(index++, frac.substring(1));

		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			houseId = rs.getInt(1);
		}
		rs.close();
		ps.close();

		return houseId;
	}

	public List<House> list(int cityId, int areaId, int streetId, int quarterId, int house, String frac, Page page) throws BGException {
		try {
			List<House> result = new ArrayList<>();

			StringBuilder sb = new StringBuilder(500)
					.append("SELECT SQL_CALC_FOUND_ROWS ")
					.append("house.*, city.id, city.title, area.title, street.title, quarter.title")
					.append(" FROM ").append(tableName).append(" as house");
			sb.append(" LEFT JOIN address_street as street ON street.id=house.streetid");
			sb.append(" LEFT JOIN address_city AS city ON city.id=street.cityid");
			sb.append(" LEFT JOIN address_area as area ON area.id=house.areaid");
			sb.append(" LEFT JOIN address_quarter as quarter ON quarter.id=house.quarterid");
			// Each condition is a flag/value pair bound below at fixed positions 1 to 13. A true
			// flag (id <= 0, house <= 0, or a blank frac) switches that filter off.
			sb.append(" WHERE (? OR house.streetid=?) AND (? OR street.cityid=?) AND (? OR house.areaid=?) ");
			sb.append(" AND (? OR house.quarterid=?)");
			sb.append(" AND (? OR house.house=?) AND (? OR house.frac=? OR house.frac=?)");
			sb.append(" ORDER BY city.title, area.title, quarter.title, street.title, house.house, house.frac");

			// The limit uses positions 14 and 15, so it must come after all the filter parameters.
			if (page != null)
				sb.append(" LIMIT ?,?");

			PreparedStatement ps = con.prepareStatement(sb.toString());
			ps.setBoolean(1, streetId <= 0);
			ps.setInt(2, streetId);
			ps.setBoolean(3, cityId <= 0);
			ps.setInt(4, cityId);
			ps.setBoolean(5, areaId <= 0);
			ps.setInt(6, areaId);
			ps.setBoolean(7, quarterId <= 0);
			ps.setInt(8, quarterId);
			ps.setBoolean(9, house <= 0);
			ps.setInt(10, house);
			ps.setBoolean(11, Utils.isBlankString(frac));
			ps.setString(12, frac);

			// "/N" may also be stored without the leading slash
			if (frac != null && frac.matches("^/[0-9]+$")) {
				ps.setString(13, frac.substring(1));
			} else {
				ps.setString(13, frac);
			}

			if (page != null) {
				ps.setInt(14, page.getPageFirstRecordNumber());
				ps.setInt(15, page.getPageSize());
			}

			ResultSet rs = ps.executeQuery();

			// The total is read on the same connection immediately after the SQL_CALC_FOUND_ROWS
			// query, before any rows are consumed.
			if (page != null) {
				page.setRecordCount(ServerUtils.foundRows(con));
			}

			while (rs.next()) {
				House b = getFromRS(rs);
				b.setCityId(rs.getInt("city.id"));
				b.setCityTitle(rs.getString("city.title"));
				b.setAreaTitle(rs.getString("area.title"));
				b.setStreetTitle(rs.getString("street.title"));
				b.setQuarterTitle(rs.getString("quarter.title"));

				result.add(b);
			}
			rs.close();
			ps.close();

			return result;
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}

	public void searchHouseList(SearchResult<House> searchResult, int areaId, int quarterId, int streetId, String houseFrac) throws BGException {
		if (null != searchResult) {
			Page page = searchResult.getPage();
			List<House> list = searchResult.getList();

			// A missing or unparsable number becomes -1, which leaves the house filter off. The
			// fraction from AddressUtils must be non-null, because isEmpty is called on it.
			int house = Utils.parseInt(AddressUtils.getHouse(houseFrac), -1);
			String frac = AddressUtils.getHouseFrac(houseFrac);

			// Filters are added only for positive ids, a house number of 0 or more, and a
			// non-empty fraction, which is matched with LIKE as given; the bind order below must
			// follow the same sequence.
			String query = "SELECT SQL_CALC_FOUND_ROWS * FROM "
					+ tableName + " AS house"
					+ " WHERE true"
					+ (areaId > 0 ? " AND house.areaid=?" : "")
					+ (quarterId > 0 ? " AND house.quarterid=?" : "")
					+ (streetId > 0 ? " AND house.streetid=?" : "")
					+ (house > -1 ? " AND house.house=?" : "")
					+ (!frac.isEmpty() ? " AND house.frac LIKE ?" : "")
					+ " ORDER BY house.house, house.frac"
					+ (page != null ? page.sqlLimit() : "");

			try (var ps = con.prepareStatement(query)) {
				int index = 1;
				if (areaId > 0)
					ps.setInt(index++, areaId);
				if (quarterId > 0)
					ps.setInt(index++, quarterId);
				if (streetId > 0)
					ps.setInt(index++, streetId);
				if (house > -1)
					ps.setInt(index++, house);
				if (!frac.isEmpty())
					ps.setString(index++, frac);

				try (var rs = ps.executeQuery()) {
					while (rs.next()) {
						// These rows come from the house table only, so titles and the city id
						// stay unset.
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

	@Override
	public House get(String title) throws BGException {
		// The title string is split into the house number and the fraction, both matched exactly.
		Object[] hf = House.getHouseAndFrac(title);
		return super.get("house=? AND frac=?", ((Integer) hf[0]).intValue(), (String) hf[1]);
	}

	@Override
	public List<House> list() throws BGException {
		// Rows are ordered by the numeric house column alone, across all streets.
		return super.list(null, "house");
	}

	@Override
	public void update(House b) throws BGException {
		super.update(b);
	}
}
