package seltevo.billing.server.tariff.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Тарифные планы: tariffPlans / item (id, title) по названию.
 */
public class ActionListTariffPlans
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException
    {
        Element list = createElement( rootNode, "tariffPlans" );
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM tariff_plan ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                Element item = createElement( list, "item" );
                item.setAttribute( "id", rs.getString( "id" ) );
                item.setAttribute( "title", rs.getString( "title" ) );
            }
        }
    }
}
