/*
 * Lists the nodes of one tariff tree as XML. TariffTreeBuilder.nodes reads the rows for tree_id,
 * and each row map becomes one node element under a single nodes element appended to rootNode, so
 * the reply keeps the order the builder returns.
 */
package seltevo.billing.server.tariff.action;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.tariff.TariffTreeBuilder;

/**
 * Узлы дерева tree_id: &lt;nodes&gt;&lt;node id parent mid type data pos/&gt;..., родители раньше детей.
 */
public class ActionTariffTreeNodes
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element nodes = createElement( rootNode, "nodes" );
        for( Map<String, Object> node : new TariffTreeBuilder( con ).nodes( getIntParameter( "tree_id", 0 ) ) )
        {
            Element element = createElement( nodes, "node" );
            element.setAttribute( "id", String.valueOf( node.get( "id" ) ) );
            // The parent attribute is filled from the row's parent_node key. String.valueOf prints
            // id, parent, mid and pos as text whatever their value type.
            element.setAttribute( "parent", String.valueOf( node.get( "parent_node" ) ) );
            element.setAttribute( "mid", String.valueOf( node.get( "mid" ) ) );
            element.setAttribute( "type", (String)node.get( "type" ) );
            element.setAttribute( "data", (String)node.get( "data" ) );
            element.setAttribute( "pos", String.valueOf( node.get( "pos" ) ) );
        }
    }
}
