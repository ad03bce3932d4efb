/*
 * Admin action that lists contract and object address parameters, each titled with how many
 * text-only addresses it holds. Counts per parameter id are collected first: from
 * ContractParameterManager for contracts, and from one grouped query for objects. fill then lists
 * the parameters of the address type and appends each count, using 0 when a parameter has none.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import seltevo.billing.server.admin.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;

/**
 * Адресные параметры договоров (params/contract_address/item) и объектов (params/object_address/item): id, title - название и число адресов текстом.
 */
public class ActionAddressCustomInit
    extends ActionBase
{
    /**
     * Тип параметра объекта "адрес".
     */
    private static final int OBJECT_PARAM_ADDRESS = 4;

    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element params = createElement( rootNode, "params" );

        Map<Integer, Integer> counts;
        try( ContractParameterManager manager = new ContractParameterManager( con ) )
        {
            counts = manager.getAddressCustomParam();
        }
        // Contract parameters keep their configured sort order, with ties broken by id.
        fill( createElement( params, "contract_address" ), "SELECT id, title FROM contract_parameters_pref WHERE pt=? ORDER BY sort, id",
              ContractParameterPrefType.TYPE_ADDRESS.getId(), counts );

        Map<Integer, Integer> objectCounts = new java.util.HashMap<>();
        // hid=0 counts only addresses not tied to a directory house, the same rows the address
        // editor action lists.
        try( PreparedStatement ps = con.prepareStatement( "SELECT param_id, COUNT(*) FROM object_param_value_address WHERE hid=0 GROUP BY param_id" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                objectCounts.put( rs.getInt( 1 ), rs.getInt( 2 ) );
            }
        }
        // Object parameters are ordered by title.
        fill( createElement( params, "object_address" ), "SELECT id, title FROM object_param WHERE type=? ORDER BY title", OBJECT_PARAM_ADDRESS, objectCounts );
    }

    private void fill( Element parent, String query, int type, Map<Integer, Integer> counts )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, type );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    Element item = createElement( parent, "item" );
                    item.setAttribute( "id", rs.getString( 1 ) );
                    // The id is read again as an int to match the Integer keys. A parameter titled
                    // Delivery with 3 addresses shows as "Delivery (3)", and one with no entry
                    // shows as "(0)".
                    item.setAttribute( "title", rs.getString( 2 ) + " (" + counts.getOrDefault( rs.getInt( 1 ), 0 ) + ")" );
                }
            }
        }
    }
}
