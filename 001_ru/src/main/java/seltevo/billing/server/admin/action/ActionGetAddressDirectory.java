/*
 * Answers a directory request for one address level chosen by mode: cities, streets, areas,
 * quarters or houses. Every mode writes directory/item elements with at least an id and a title.
 * The city mode also writes a table/data/row grid for display. Streets, areas and quarters can be
 * narrowed by the city parameter, and houses by the area, street and quarter parameters. A mode
 * that maps to no table returns an empty directory element.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ActionGetAddressDirectory
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element directory = createElement(rootNode, "directory");

        int mode = getIntParameter("mode", -1);
        int cityId = getIntParameter("city", -1);
        String table = getTable(mode);
        // The city table name comes from mode 5 so that street and area rows can join their city
        // title.
        String cityTable = getTable(5);

        if(table == null)
            return;

        if(mode == 5) // City
        {
            // The row with id 0 is excluded. The LEFT JOIN keeps cities that have no country,
            // giving them null country attributes. Results are sorted by position first and title
            // second.
            String query = "SELECT city.id, city.title, city.pos, country.id, country.title FROM " + table + " AS city LEFT JOIN address_country AS country ON city.country_id=country.id WHERE city.id!=0 ORDER BY city.pos, city.title";
            PreparedStatement ps = con.prepareStatement(query);
            try
            {
            ResultSet rs = ps.executeQuery();

            Element tableEl = createElement(rootNode, "table");
            Element dataEl = createElement(tableEl, "data");

            while(rs.next())
            {
            	Element row = createElement(dataEl, "row");
                    // Grid columns: f0 is the id, f1 the position, f2 the title, f3 the country
                    // title and f4 the country id. Attribute numbers do not follow the select
                    // order, so change both together.
                    row.setAttribute("f0", rs.getString(1));
                    row.setAttribute("f2", rs.getString(2));
                    row.setAttribute("f1", rs.getString(3));
                    row.setAttribute("f3", rs.getString(5));
                    row.setAttribute("f4", rs.getString(4));
                    
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
            }

            rs.close();
            }
            finally
            {
                ps.close();
            }
        }
        else if (mode == 7) // Street
        {
            // The id 0 row is excluded, and the city condition is added only for a positive city
            // id. For example, city=3 gives "WHERE a.id!=0 AND a.cityid=3 ORDER BY a.title".
            String query = "SELECT a.id, a.title, a.p_index, a.cityid, b.title FROM " + table + " AS a LEFT JOIN " + cityTable + " AS b ON a.cityid=b.id WHERE a.id!=0 ";

            if (cityId > 0) {
                query += " AND a.cityid=" + cityId;
            }
            query += " ORDER BY a.title";

            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Element item = createElement(directory, "item");

                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
                item.setAttribute("index", rs.getString(3));
                item.setAttribute("cityid", rs.getString(4));
                item.setAttribute("city_name", rs.getString(5));
            }

            rs.close();
            ps.close();
        }
        else if (mode == 6) // Area
        {
            // Same filtering as the street query, without the postal index column.
            String query = "SELECT a.id, a.title, a.cityid, b.title FROM " + table + " AS a LEFT JOIN " + cityTable + " AS b ON a.cityid=b.id WHERE a.id!=0 ";

            if (cityId > 0) {
                query += " AND a.cityid=" + cityId;
            }
            query += " ORDER BY a.title";

            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
                item.setAttribute("cityid", rs.getString(3));
                item.setAttribute("city_name", rs.getString(4));
            }

            rs.close();
            ps.close();
        }
        else if (mode == 8) // Quarter
        {
	        // The group-aware query is used only when a particular setup key is non-blank and the
	        // register_group table exists; otherwise the plain quarter query below runs.
	        if (Utils.notBlankString(setup.get("ufanet", null)) && ServerUtils.tableExists(con, "register_group")) {
                String query = "SELECT quarter.id, quarter.title, quarter.gid,quarter.cityid, gr.title as group_title FROM " + table + " as quarter LEFT JOIN register_group as gr ON quarter.gid=gr.id WHERE quarter.id!=0 ";

                if (cityId > 0) {
                    query += " AND cityid=" + cityId;
                }
                query += " ORDER BY title";

                PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();

                while (rs.next()) {
                    Element item = createElement(directory, "item");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                    // getInt turns SQL NULL into 0, so a quarter with no group or city reports 0
                    // here while group_title stays null.
                    item.setAttribute("gid", String.valueOf(rs.getInt(3)));
                    item.setAttribute("cityid", String.valueOf(rs.getInt(4)));
                    item.setAttribute("group_title", rs.getString(5));
                }

                rs.close();
                ps.close();
            } else {
	            // This plain query has no id filter, so the id 0 row is returned along with the
	            // rest.
	            String query = "SELECT id, title, cityid FROM " + table;
	
	            if (cityId > 0) {
	                query += " WHERE cityid=" + cityId;
	            }
	            query += " ORDER BY title";
	
	            PreparedStatement ps = con.prepareStatement(query);
	            ResultSet rs = ps.executeQuery();
	
	            while (rs.next()) {
	                Element item = createElement(directory, "item");
	                item.setAttribute("id", rs.getString(1));
	                item.setAttribute("title", rs.getString(2));
	                item.setAttribute("cityid", String.valueOf(rs.getInt(3)));
	            }
	
	            rs.close();
	            ps.close();
            }
        }
        else if (mode == 9) // House
        {
            // Mode 9 passes the table check through getTable, but the house query reads
            // address_house directly.
            int areaId = getIntParameter("area", -1);
            int streetId = getIntParameter("street", -1);
            int quarterId = getIntParameter("quarter", -1);

            // With no positive filter no query runs and the directory stays empty, so the whole
            // house table is never listed.
            if (areaId > 0 || streetId > 0 || quarterId > 0)
            {
                // "WHERE true" lets each optional condition start with AND. The setInt calls below
                // must bind area, street and quarter in the same order so that the placeholders
                // line up. For example, street=12 and quarter=4 give "true AND h.streetid=? AND
                // h.quarterid=?" bound to 12 and then 4. The title joins the house number and its
                // fraction, so 15 and A give 15A.
                String query = "SELECT h.id, concat( h.house, h.frac ) FROM address_house AS h WHERE"+
                    " true"+
                    (areaId > 0 ? " AND h.areaid=?" : "")+
                    (streetId > 0 ? " AND h.streetid=?" : "")+
                    (quarterId > 0 ? " AND h.quarterid=?" : "")+
                    " ORDER BY h.house, h.frac";

                PreparedStatement ps = con.prepareStatement(query);

                int index = 1;
                if (areaId > 0)
                    ps.setInt(index++, areaId);
                if (streetId > 0)
                    ps.setInt(index++, streetId);
                if (quarterId > 0)
                    ps.setInt(index++, quarterId);

                ResultSet rs = ps.executeQuery();

                while (rs.next()) {
                    Element item = createElement(directory, "item");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                }

                rs.close();
                ps.close();
            }
        }
    }
}
