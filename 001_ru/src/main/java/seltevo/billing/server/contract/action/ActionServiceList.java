/*
 * Builds the two lists the client needs to edit which service person is assigned to each address
 * of contract cid under parameter pid. serviceList holds every directory entry sorted by title.
 * parameterList holds each address parameter of the contract together with the person assigned to
 * it. The two lists come from separate queries and share only the response root.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Параметр "обслуживание договора" pid договора cid: обслуживающие лица справочника (serviceList/item: id, title)
 * и адресные параметры договора с назначенным каждому лицом (parameterList/item: id - параметр, title - адрес, sid - лицо, 0 - нет).
 */
public class ActionServiceList
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int pid = getIntParameter( "pid", 0 );

        Element serviceList = createElement( rootNode, "serviceList" );
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM contract_parameter_type_4_directory ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                Element item = createElement( serviceList, "item" );
                item.setAttribute( "id", rs.getString( 1 ) );
                item.setAttribute( "title", rs.getString( 2 ) );
            }
        }

        Element parameterList = createElement( rootNode, "parameterList" );
        // The LEFT JOIN keeps every address parameter of the contract even when it has no
        // assignment, and IFNULL turns the missing val2 into 0, the "no person" value the client
        // receives. An assignment matches when it belongs to the same contract, has the requested
        // pid, and its val1 holds the address parameter id.
        try( PreparedStatement ps = con.prepareStatement( "SELECT a.pid, a.address, IFNULL(s.val2, 0) FROM contract_parameter_type_2 AS a"
                                                          + " LEFT JOIN contract_parameter_type_4 AS s ON s.cid=a.cid AND s.pid=? AND s.val1=a.pid WHERE a.cid=? ORDER BY a.pid" ) )
        {
            // Binding order follows the placeholders: the pid in the join condition comes first
            // and cid in the WHERE clause second.
            ps.setInt( 1, pid );
            ps.setInt( 2, cid );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    Element item = createElement( parameterList, "item" );
                    item.setAttribute( "id", rs.getString( 1 ) );
                    item.setAttribute( "title", rs.getString( 2 ) );
                    item.setAttribute( "sid", rs.getString( 3 ) );
                }
            }
        }
    }
}
