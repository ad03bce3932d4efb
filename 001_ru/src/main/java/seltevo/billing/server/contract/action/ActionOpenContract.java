/*
 * Reads every contract parameter definition in one ordered query and groups the definitions in the
 * response by parameter type. Each distinct pt value gets one parameters element, which holds an
 * item element with id and title for each definition of that type.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Параметры договоров по типам: parameters (pt - тип) / item (id, title) в порядке сортировки.
 */
public class ActionOpenContract
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException
    {
        // Maps each pt value to its parameters element, so a group element is created only when
        // its type first appears. For example, rows with pt 1, 1, 2 yield two groups holding two
        // items and one item. Because rows arrive ordered by pt, the groups appear in ascending pt
        // order and their items follow the sort column.
        Map<Integer, Element> types = new HashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, pt, title FROM contract_parameters_pref ORDER BY pt, sort, id" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                Element parameters = types.computeIfAbsent( rs.getInt( "pt" ), pt -> {
                    Element element = createElement( rootNode, "parameters" );
                    element.setAttribute( "pt", String.valueOf( pt ) );
                    return element;
                } );
                Element item = createElement( parameters, "item" );
                item.setAttribute( "id", rs.getString( "id" ) );
                item.setAttribute( "title", rs.getString( "title" ) );
            }
        }
    }
}
