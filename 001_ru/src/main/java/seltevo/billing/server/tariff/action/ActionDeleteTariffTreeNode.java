/*
 * Removes one tariff tree node and all its descendants through TariffTreeBuilder.deleteNode; both
 * ids default to 0 when absent.
 */
package seltevo.billing.server.tariff.action;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.tariff.TariffTreeBuilder;

/**
 * Удаляет узел id дерева tree_id с его поддеревом.
 */
public class ActionDeleteTariffTreeNode
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        new TariffTreeBuilder( con ).deleteNode( getIntParameter( "tree_id", 0 ), getIntParameter( "id", 0 ) );
    }
}
