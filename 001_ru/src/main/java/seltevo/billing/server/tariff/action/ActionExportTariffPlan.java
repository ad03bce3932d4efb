/*
 * Sends a tariff plan as a downloadable XML file instead of the usual response tree. It builds its
 * own DOM document from the plan row, the plan's variables and the rows returned by
 * TariffTreeBuilder.nodes. It then serializes that document straight to the servlet output with a
 * Transformer.
 */
package seltevo.billing.server.tariff.action;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.tariff.TariffTreeBuilder;

/**
 * Выгрузка плана tpid файлом XML (ответ - сам файл): свойства плана, переменные и узлы дерева.
 */
public class ActionExportTariffPlan
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // A separate document is used because the file goes to the response directly; rootNode is
        // left unfilled.
        Document doc = XMLUtils.newDocument();
        Element plan = doc.createElement( "tariffPlan" );
        doc.appendChild( plan );
        int treeId;
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM tariff_plan WHERE id=?" ) )
        {
            ps.setInt( 1, getIntParameter( "tpid", 0 ) );
            try( ResultSet rs = ps.executeQuery() )
            {
                // An unknown plan stops here, before any header is set.
                if( !rs.next() )
                {
                    throw new BGMessageException( "Тарифный план не найден." );
                }
                for( String column : new String[] { "id", "title", "title_web", "use_title_in_web", "used", "face", "mask", "comment", "description", "contract_labels" } )
                {
                    // Null columns are written as empty strings.
                    plan.setAttribute( column, Utils.maskNull( rs.getString( column ) ) );
                }
                // config is written as the text of a child element, not as an attribute.
                createElement( plan, "config" ).setTextContent( Utils.maskNull( rs.getString( "config" ) ) );
                // Kept for the tree section below.
                treeId = rs.getInt( "tree_id" );
            }
        }
        Element vars = createElement( plan, "vars" );
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, mid, type, title, default_value FROM tariff_var WHERE tpid=? ORDER BY id" ) )
        {
            ps.setInt( 1, getIntParameter( "tpid", 0 ) );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    Element var = createElement( vars, "var" );
                    var.setAttribute( "id", rs.getString( 1 ) );
                    var.setAttribute( "mid", rs.getString( 2 ) );
                    var.setAttribute( "type", rs.getString( 3 ) );
                    var.setAttribute( "title", rs.getString( 4 ) );
                    var.setAttribute( "default", Utils.maskNull( rs.getString( 5 ) ) );
                }
            }
        }
        Element tree = createElement( plan, "tree" );
        // Nodes are written in the parent-first order of nodes, with one attribute per map key:
        // id, parent_node, mid, type, data and pos.
        for( Map<String, Object> node : new TariffTreeBuilder( con ).nodes( treeId ) )
        {
            Element element = createElement( tree, "node" );
            node.forEach( ( key, value ) -> element.setAttribute( key, String.valueOf( value ) ) );
        }

        // Headers must be set before the transformer writes to the output stream, because after
        // that they can no longer change.
        response.setContentType( "text/xml; charset=UTF-8" );
        // Example: tpid 15 gives the file name tariff_15.xml.
        response.setHeader( "Content-Disposition", "attachment; filename=tariff_" + getIntParameter( "tpid", 0 ) + ".xml" );
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
            transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
            transformer.transform( new DOMSource( doc ), new StreamResult( response.getOutputStream() ) );
            // Commits the response and sends whatever is still buffered.
            response.flushBuffer();
        }
        catch( IOException | TransformerException e )
        {
            // Stream and serialization failures reach the caller as BGException.
            throw new BGException( e );
        }
    }
}
