package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import seltevo.billing.server.admin.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Улицы, в названии которых есть streetSubstring: streetList/street (streetId, streetTitle, cityTitle).
 */
public class ActionGetStreetsBySubstring
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element list = createElement( rootNode, "streetList" );
        try( PreparedStatement ps = con.prepareStatement( "SELECT s.id, s.title, c.title FROM address_street AS s LEFT JOIN address_city AS c ON c.id=s.cityid"
                                                          + " WHERE s.title LIKE ? ORDER BY c.title, s.title" ) )
        {
            ps.setString( 1, "%" + getParameter( "streetSubstring", "" ).trim() + "%" );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    Element street = createElement( list, "street" );
                    street.setAttribute( "streetId", rs.getString( 1 ) );
                    street.setAttribute( "streetTitle", rs.getString( 2 ) );
                    street.setAttribute( "cityTitle", rs.getString( 3 ) != null ? rs.getString( 3 ) : "" );
                }
            }
        }
    }
}
