/*
 * Admin action that pages through free-text addresses of one address parameter, belonging either
 * to objects or to contracts, and writes them as XML rows under a page header. Object addresses
 * come from a direct SQL query. Contract addresses come from ContractParameterManager, which fills
 * a SearchResult for the same page. Both branches write the same row attributes, so the client can
 * show them the same way.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import seltevo.billing.server.admin.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Адреса текстом (без дома справочника) параметра pid договоров (whoseParam=contract) или объектов (object), по страницам:
 * table (pageIndex, pageSize, recordCount)/data/row (address, contractId, parameterId, comment, title - номер договора, objectId).
 */
public class ActionAddressCustomEditor
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int pid = getIntParameter( "pid", 0 );
        // A page index below 1 is raised to 1. The page size is used as given.
        Page page = new Page( Math.max( 1, getIntParameter( "pageIndex", 1 ) ), getIntParameter( "pageSize", 25 ) );

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );
        // Any other whoseParam value, including a missing one, selects contract addresses.
        if( "object".equals( getParameter( "whoseParam" ) ) )
        {
            // hid=0 keeps only addresses that are not tied to a directory house.
            // SQL_CALC_FOUND_ROWS makes MySQL count every match regardless of the LIMIT.
            try( PreparedStatement ps = con.prepareStatement( "SELECT SQL_CALC_FOUND_ROWS a.address, o.cid, a.param_id, a.comment, c.title, a.object_id FROM object_param_value_address AS a"
                                                              + " INNER JOIN object AS o ON o.id=a.object_id LEFT JOIN contract AS c ON c.id=o.cid WHERE a.param_id=? AND a.hid=0" + page.sqlLimit() ) )
            {
                ps.setInt( 1, pid );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        Element row = createElement( data, "row" );
                        row.setAttribute( "address", rs.getString( 1 ) );
                        row.setAttribute( "contractId", rs.getString( 2 ) );
                        row.setAttribute( "parameterId", rs.getString( 3 ) );
                        row.setAttribute( "comment", rs.getString( 4 ) );
                        row.setAttribute( "title", rs.getString( 5 ) );
                        row.setAttribute( "objectId", rs.getString( 6 ) );
                    }
                }
            }
            // The total is read back on the same connection right after the query, so no other
            // statement may run between the two.
            page.setRecordCount( ServerUtils.foundRows( con ) );
        }
        else
        {
            // result shares this page object, so whatever the manager records in it appears in the
            // header below.
            SearchResult<String[]> result = new SearchResult<>( null, page );
            try( ContractParameterManager manager = new ContractParameterManager( con ) )
            {
                manager.searchCustomAddress( result, pid );
            }
            // The array order differs from the object query: contract id, address, comment,
            // parameter id, then contract title.
            for( String[] value : result.getList() )
            {
                Element row = createElement( data, "row" );
                row.setAttribute( "contractId", value[0] );
                row.setAttribute( "address", value[1] );
                row.setAttribute( "comment", value[2] );
                row.setAttribute( "parameterId", value[3] );
                row.setAttribute( "title", value[4] );
                // Contract addresses have no object, so objectId is always 0.
                row.setAttribute( "objectId", "0" );
            }
        }
        // The header is written last because recordCount is known only after the query.
        table.setAttribute( "pageIndex", String.valueOf( page.getPageIndex() ) );
        table.setAttribute( "pageSize", String.valueOf( page.getPageSize() ) );
        table.setAttribute( "recordCount", String.valueOf( page.getRecordCount() ) );
    }
}
