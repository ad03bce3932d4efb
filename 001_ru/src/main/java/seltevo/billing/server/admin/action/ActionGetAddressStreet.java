package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import seltevo.billing.server.admin.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

/**
 * Улицы, название которых начинается с stname (и город - с city_title, если он задан), по страницам pageIndex/pageSize:
 * table/data/row (f0 - код улицы, f1 - улица, f2 - город).
 */
public class ActionGetAddressStreet
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        String street = getParameter( "stname", "" );
        String city = getParameter( "city_title", "" );
        int pageSize = Math.max( 1, getIntParameter( "pageSize", 25 ) );
        int pageIndex = Math.max( 1, getIntParameter( "pageIndex", 1 ) );

        Element data = createElement( createElement( rootNode, "table" ), "data" );
        try( PreparedStatement ps = con.prepareStatement( "SELECT s.id, s.title, c.title FROM address_street AS s LEFT JOIN address_city AS c ON c.id=s.cityid"
                                                          + " WHERE s.title LIKE ? AND (? OR c.title LIKE ?) ORDER BY s.title, c.title LIMIT ?, ?" ) )
        {
            ps.setString( 1, street + "%" );
            ps.setBoolean( 2, Utils.isBlankString( city ) );
            ps.setString( 3, city + "%" );
            ps.setInt( 4, (pageIndex - 1) * pageSize );
            ps.setInt( 5, pageSize );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    Element row = createElement( data, "row" );
                    row.setAttribute( "f0", rs.getString( 1 ) );
                    row.setAttribute( "f1", rs.getString( 2 ) );
                    row.setAttribute( "f2", rs.getString( 3 ) != null ? rs.getString( 3 ) : "" );
                }
            }
        }
    }
}
