/*
 * Checks whether other contracts' address parameters hold the same house, flat and room. If none
 * match, or hid is not positive, no attributes are set. count is the number of distinct matching
 * contract titles, while contract lists at most TITLES_MAX of them in title order.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Есть ли у других договоров такой же адрес (дом hid, квартира flat, комната room) в адресных параметрах.
 * Если есть - статус ответа "duplicate", count - число таких договоров, contract - их номера через запятую (не более 10).
 */
public class ActionCheckAddressInfo
    extends ActionBase
{
    private static final int TITLES_MAX = 10;

    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int houseId = getIntParameter( "hid", 0 );
        // A missing or zero hid ends the action with an empty answer.
        if( houseId <= 0 )
        {
            return;
        }
        List<String> titles = new ArrayList<>();
        // DISTINCT is on the title, and the current contract is left out through a.cid<>cid.
        try( PreparedStatement ps = con.prepareStatement( "SELECT DISTINCT c.title FROM contract_parameter_type_2 AS a INNER JOIN contract AS c ON c.id=a.cid"
                                                          + " WHERE a.hid=? AND a.flat=? AND a.room=? AND a.cid<>? ORDER BY c.title" ) )
        {
            ps.setInt( 1, houseId );
            // flat and room are trimmed, so " 5 " matches a stored "5", and a missing value
            // matches rows stored with an empty string.
            ps.setString( 2, getParameter( "flat", "" ).trim() );
            ps.setString( 3, getParameter( "room", "" ).trim() );
            ps.setInt( 4, cid );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    titles.add( rs.getString( 1 ) );
                }
            }
        }
        if( !titles.isEmpty() )
        {
            rootNode.setAttribute( "status", "duplicate" );
            rootNode.setAttribute( "count", String.valueOf( titles.size() ) );
            // For example, 12 matching titles give count 12 and the first 10 titles in
            // alphabetical order.
            rootNode.setAttribute( "contract", String.join( ", ", titles.subList( 0, Math.min( TITLES_MAX, titles.size() ) ) ) );
        }
    }
}
