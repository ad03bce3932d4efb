/*
 * Builds the list/item response for one contract's objects from a single SQL query, so the
 * filtering and the ordering by pos both happen in the database.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Объекты договора cid для выбора: list/item (id, title) по порядку; без showAll - только действующие сегодня и объект currentObjectId.
 */
public class ActionContractObjectList
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // Accepts either form: "true" in any letter case passes parseBoolean, and "1" passes the
        // second test; "yes" or a missing value gives false.
        boolean showAll = Boolean.parseBoolean( getParameter( "showAll", "false" ) ) || "1".equals( getParameter( "showAll" ) );
        Element list = createElement( rootNode, "list" );
        // The boolean bound to the second placeholder short-circuits the date test, so with
        // showAll every object of cid is returned. Otherwise an object needs date1 null or not
        // after today and date2 null or not before today, both ends inclusive, unless its id is
        // currentObjectId.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM object WHERE cid=?"
                                                          + " AND (? OR id=? OR ((date1 IS NULL OR date1<=CURDATE()) AND (date2 IS NULL OR date2>=CURDATE())))"
                                                          + " ORDER BY pos" ) )
        {
            ps.setInt( 1, cid );
            ps.setBoolean( 2, showAll );
            // Without currentObjectId the value 0 is bound, which leaves only the date test.
            ps.setInt( 3, getIntParameter( "currentObjectId", 0 ) );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    Element item = createElement( list, "item" );
                    item.setAttribute( "id", rs.getString( 1 ) );
                    item.setAttribute( "title", rs.getString( 2 ) );
                }
            }
        }
    }
}
