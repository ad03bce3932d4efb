/*
 * Creates or changes one tariff tree node. Once type is checked to be non-blank,
 * TariffTreeBuilder.updateNode receives id, tree_id, parent, mid, type, data and pos. The id it
 * returns is sent back as a node element under rootNode, so a client that sent id 0 learns the
 * node's id.
 */
package seltevo.billing.server.tariff.action;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.tariff.TariffTreeBuilder;

/**
 * Новый (id 0) или изменённый узел дерева tree_id: parent, mid, type, data; ответ &lt;node id/&gt;.
 */
public class ActionUpdateTariffTreeNode
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        String type = getParameter( "type", "" ).trim();
        if( type.isEmpty() )
        {
            throw new BGMessageException( "Не задан класс узла." );
        }
        // Every integer parameter defaults to 0 when absent. data defaults to an empty string and,
        // unlike type, is not trimmed.
        int id = new TariffTreeBuilder( con ).updateNode( getIntParameter( "id", 0 ), getIntParameter( "tree_id", 0 ), getIntParameter( "parent", 0 ),
                                                         getIntParameter( "mid", 0 ), type, getParameter( "data", "" ), getIntParameter( "pos", 0 ) );
        createElement( rootNode, "node" ).setAttribute( "id", String.valueOf( id ) );
    }
}
