/*
 * Lists all tariff plans sorted by title, each with the ids of its labels joined into one string.
 */
package seltevo.billing.server.tariff.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

/**
 * Тарифные планы: &lt;tariffPlans&gt;&lt;item id title used labels/&gt;...; labels - коды меток плана.
 */
public class ActionListTariffPlans
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element list = createElement( rootNode, "tariffPlans" );
        // LEFT JOIN keeps plans that have no labels, and GROUP_CONCAT sorts the ids before joining
        // them, so labels 3 and 1 give "1,3".
        String query = "SELECT tp.id, tp.title, tp.used, GROUP_CONCAT(l.label_id ORDER BY l.label_id) FROM tariff_plan AS tp"
                       + " LEFT JOIN tariff_label_link AS l ON l.tpid=tp.id GROUP BY tp.id ORDER BY tp.title";
        try( PreparedStatement ps = con.prepareStatement( query );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                Element item = createElement( list, "item" );
                item.setAttribute( "id", rs.getString( 1 ) );
                item.setAttribute( "title", rs.getString( 2 ) );
                item.setAttribute( "used", rs.getString( 3 ) );
                // For a plan without labels GROUP_CONCAT gives NULL, which is written as an empty
                // string.
                item.setAttribute( "labels", rs.getString( 4 ) != null ? rs.getString( 4 ) : "" );
            }
        }
    }
}
