/*
 * Reads one address parameter value of an object and renders it into the action's XML reply. One
 * query left-joins the stored address row with the house, street, city, area and quarter
 * directories. Because of this, a text-only address with hid 0 still returns a row, just with null
 * directory columns. The structured fields and the house's extra parameters are added only when
 * the address points to a directory house.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;

/**
 * Адресный параметр param объекта object: address (hid, address, comment, flat, room, pod, floor; у дома справочника -
 * city, street, house, frac, index, area, quarter), selected (selected_id - ключ формата), extraParams/item - параметры дома.
 * Без значения - address с hid=-1.
 */
public class ActionAddressParamValueGet
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // The address element is created before the query with hid -1, so a missing row still
        // yields that element as the empty marker.
        Element address = createElement( rootNode, "address" );
        address.setAttribute( "hid", "-1" );
        try( PreparedStatement ps = con.prepareStatement( "SELECT a.*, h.house, h.frac, h.box_index, s.title AS street, c.title AS city, ar.title AS area, q.title AS quarter"
                                                          + " FROM object_param_value_address AS a LEFT JOIN address_house AS h ON h.id=a.hid"
                                                          + " LEFT JOIN address_street AS s ON s.id=h.streetid LEFT JOIN address_city AS c ON c.id=s.cityid"
                                                          + " LEFT JOIN address_area AS ar ON ar.id=h.areaid LEFT JOIN address_quarter AS q ON q.id=h.quarterid"
                                                          + " WHERE a.object_id=? AND a.param_id=?" ) )
        {
            ps.setInt( 1, getIntParameter( "object", 0 ) );
            ps.setInt( 2, getIntParameter( "param", 0 ) );
            try( ResultSet rs = ps.executeQuery() )
            {
                // With no stored row, the method returns with only the placeholder, and no
                // selected or extraParams elements are written.
                if( !rs.next() )
                {
                    return;
                }
                int houseId = rs.getInt( "hid" );
                // Columns are copied by name. pod and floor come out through getString in their
                // text form.
                for( String name : new String[] { "hid", "address", "comment", "flat", "room", "pod", "floor" } )
                {
                    // value() turns SQL NULL into an empty attribute, so every listed attribute is
                    // present.
                    address.setAttribute( name, value( rs.getString( name ) ) );
                }
                // selected is created under rootNode as a sibling of address, not as its child.
                createElement( rootNode, "selected" ).setAttribute( "selected_id", value( rs.getString( "format_key" ) ) );
                // For hid 0, the text-only case, the directory attributes and extraParams are not
                // written at all.
                if( houseId > 0 )
                {
                    address.setAttribute( "city", value( rs.getString( "city" ) ) );
                    address.setAttribute( "street", value( rs.getString( "street" ) ) );
                    address.setAttribute( "house", value( rs.getString( "house" ) ) );
                    address.setAttribute( "frac", value( rs.getString( "frac" ) ) );
                    address.setAttribute( "index", value( rs.getString( "box_index" ) ) );
                    address.setAttribute( "area", value( rs.getString( "area" ) ) );
                    address.setAttribute( "quarter", value( rs.getString( "quarter" ) ) );

                    Element extraParams = createElement( rootNode, "extraParams" );
                    // Each key/value pair of the house's parameters becomes one item element under
                    // extraParams.
                    for( Map.Entry<String, String> param : new ParameterDao( con ).getAddressParams( "address_house", houseId ).entrySet() )
                    {
                        Element item = createElement( extraParams, "item" );
                        item.setAttribute( "param_id", param.getKey() );
                        // param_title receives the same key as param_id; no separate title is
                        // looked up here.
                        item.setAttribute( "param_title", param.getKey() );
                        item.setAttribute( "param_value", value( param.getValue() ) );
                    }
                }
            }
        }
    }

    /**
     * Maps null to the empty string and returns any other value unchanged.
     */
    private static String value( String value )
    {
        return value != null ? value : "";
    }
}
