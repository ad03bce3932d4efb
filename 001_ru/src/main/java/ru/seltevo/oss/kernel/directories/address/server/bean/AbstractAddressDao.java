/*
 * Base DAO for address directory tables. Subclasses supply an empty bean through newBean, and
 * getBaseFromRS fills that bean's id from the current row, plus its title when the bean is
 * title-bearing. deleteRows empties the whole table named at construction.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

public abstract class AbstractAddressDao<B extends Id> extends AbstractIdDao<B> implements Directory<B> {
	public AbstractAddressDao(Connection con, String tableName) {
		super(con, 0, tableName);
	}

	abstract protected B newBean();
	
	@Override
	protected B getBaseFromRS(ResultSet rs) throws SQLException {
		B b = newBean();
		
		b.setId(rs.getInt("id"));
		// Only beans implementing IdTitle receive a title; any other bean keeps just the id.
		if (b instanceof IdTitle) 
			((IdTitle) b).setTitle(rs.getString("title"));

		return b;
	}

	@Override
	public void deleteRows() throws BGException {
		try (var ps = con.prepareStatement("DELETE FROM " + tableName)) {
				ps.executeUpdate();
				return;
		} catch (Exception ex) {	
			throw new BGException();
		}
	}
}
