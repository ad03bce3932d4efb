package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

/**
 * Универсальное создание/редактирование записи в справочниках адресов
 * (страны, города, улицы, районы, кварталы) и обновление параметров записи
 * из параметра config.
 */
public class ActionUpdateAddressDirectory
	extends ActionDirectoryBase {
	/**
	 * Saves one address directory record chosen by mode. An id of -1 means insert, any other id
	 * means update. After an insert, id is replaced by the new key, so the parameter update and
	 * the hooks below refer to the created row.
	 */
	@Override
	public void doAction()
		throws SQLException, BGException {
		
		int id = getIntParameter("id", -1);
		
		String title = getParameter("title");
		String flag = getParameter("flag", "");
		
		if(title == null){
			throw new BGMessageException("Недостаточно параметров для выполнения запроса");
		}
		
		// A mode with no table from getTable stops the request here, before anything is written.
		int mode = getIntParameter("mode", -1);
		
		ParameterDao parameterDao = new ParameterDao(con);
		
		String table = getTable(mode);
		
		if(table == null){
			throw new BGMessageException("Not found table, mode=" + mode);
	
		}
	
		String query;
		PreparedStatement ps = null;
	
		try {
		// Если в режиме определение стран
		if(mode == 20){
			// если изменение записи справочника
			if(id != -1){
				// формируем запрос на изменение записи справочника
				query = "UPDATE " + table + " SET title=?  WHERE id=?";
			}else{
				// формируем запрос на добавление записи в справочник
				query = "INSERT INTO " + table + " SET title=?";
			}
	
			ps = con.prepareStatement(query);
			
			// Parameters are bound in placeholder order. id goes last because WHERE follows the
			// SET list.
			int ind = 1;
			ps.setString(ind++, title);
			if(id != -1){
				ps.setInt(ind++, id);
			}
			
			ps.executeUpdate();
	
			// получаем идентификатор созданной записи
			if(id == -1){
				// This is read right after the insert and before updateAddressParams writes
				// anything, so it refers to the row just inserted.
				id = ServerUtils.lastInsertId(con);
			}
	
			ps.close();

			updateAddressParams(id, flag, parameterDao, "address_country");
		}else if(mode == 5){
			// Если режим определения города в справочнике адресов
			final int pos = getIntParameter("pos", 1);
			final int countryId = getIntParameter("countryId", -1);
			
			if(id != -1){
				query = "UPDATE " + table + " SET title=?, pos=?, country_id=? WHERE id=?";
			}else{
				query = "INSERT INTO " + table + " SET title=?, pos=?, country_id=? ";
			}
	
			ps = con.prepareStatement(query);
			
			int ind = 1;
			ps.setString(ind++, title);
			ps.setInt(ind++, pos);
			ps.setInt(ind++, countryId);
			if(id != -1){
				ps.setInt(ind++, id);
			}
			
			ps.executeUpdate();
	
			// получаем идентификатор созданной записи
			if(id == -1){
				id = ServerUtils.lastInsertId(con);
			}
	
			ps.close();
			
			updateAddressParams(id, flag, parameterDao, "address_city");
		}else if(mode == 7){
			// Если режим определение улиц в справочнике адресов
			String index = getParameter("index");
			String cityid = getParameter("cityid");
			if(id != -1){
				query = "UPDATE " + table + " SET title=?, p_index=?, cityid=? WHERE id=?";
			}else{
				query = "INSERT INTO " + table + " SET title=?, p_index=?, cityid=? ";
			}
		
			ps = con.prepareStatement(query);
			
			int ind = 1;
			ps.setString(ind++, title);
			// With flag "new" the street is stored with an empty index instead of the submitted
			// one.
			if(flag.equals("new")){
				index = "";
			}
			ps.setString(ind++, index);
			ps.setString(ind++, cityid);
			if(id != -1){
				ps.setInt(ind++, id);
			}
			
			ps.executeUpdate();
	
			// получаем идентификатор созданной записи
			if(id == -1){
				id = ServerUtils.lastInsertId(con);
			}
	
			ps.close();
			
			updateAddressParams(id, flag, parameterDao, "address_street");
		}else if(mode == 6){
			// Если режим определения районов в справочнике адресов
			String cityid = getParameter("cityid");
			if(id != -1){
				query = "UPDATE " + table + " SET title=?, cityid=? WHERE id=?";
			}else{
				query = "INSERT INTO " + table + " SET title=?, cityid=? ";
			}
	
			ps = con.prepareStatement(query);
			
			int ind = 1;
			ps.setString(ind++, title);
			ps.setString(ind++, cityid);
			if(id != -1){
				ps.setInt(ind++, id);
			}
			
			ps.executeUpdate();
	
			// получаем идентификатор созданной записи
			if(id == -1){
				id = ServerUtils.lastInsertId(con);
			}
	
			ps.close();
			
			updateAddressParams(id, flag, parameterDao, "address_area");
		}else if(mode == 8){
			// Если режим определения кварталов в справочнике адресов
			int gid = getIntParameter("gid", 0);
			String cityid = getParameter("cityid");
			if(id != -1){
				query = "UPDATE " + table + " SET title=?, gid=?, cityid=? WHERE id=?";
			}else{
				query = "INSERT INTO " + table + " SET title=?, gid=?, cityid=?";
			}
	
			ps = con.prepareStatement(query);
			
			int ind = 1;
			ps.setString(ind++, title);
			ps.setInt(ind++, gid);
			ps.setString(ind++, cityid);
			if(id != -1){
				ps.setInt(ind++, id);
			}
			
			ps.executeUpdate();
	
			// получаем идентификатор созданной записи
			if(id == -1){
				id = ServerUtils.lastInsertId(con);
			}
	
			ps.close();
			
			updateAddressParams(id, flag, parameterDao, "address_quarter");
		}
		} finally {
			if(ps != null){
				ps.close();
			}
		}
	
		// после добавления или изменения записи
		switch(mode){
			case 5:
				// если добавлен или изменён город
				AddressUtils.onUpdateAddressCity(setup, id);
				break;
			case 6:
				// если добавлен или изменён район
				AddressUtils.onUpdateAddressArea(setup, id);
				break;
			case 7:
				// если добавлена или изменена улица
				AddressUtils.onUpdateAddressStreet(setup, id);
				break;
			case 8:
				// если добавлен или изменён квартал
				AddressUtils.onUpdateAddressQuarter(setup, id);
				break;
		}
	}
	
	/**
	 * config holds key=value lines separated only by "\r\n". A config using "\n" alone stays one
	 * line. For "a=b=c" the key is "a" and the value "b=c". A line like "a=" or "a" is saved
	 * with an empty value.
	 */
	private void updateAddressParams (int id, String flag, ParameterDao parameterDao, String tableName){
		if(flag.equals("new")){
		}
	
		// обновляем параметры из строк вида ключ=значение
		String config = getParameter("config");
		if(config != null && !config.isEmpty()){
			String[] params = config.split("\r\n");
			for(int i = 0; i < params.length; i++){
				String[] param = params[i].split("=", 2);
				parameterDao.updateAddressParams(tableName, id, param[0],  param.length > 1 ? param[1] : "");
			}
		}
	}
}
