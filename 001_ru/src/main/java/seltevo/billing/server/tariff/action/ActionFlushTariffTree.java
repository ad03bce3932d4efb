/*
 * Drops tree tree_id from TariffTreesCache, so the next cached lookup rebuilds it; a request
 * without tree_id flushes tree 0.
 */
package seltevo.billing.server.tariff.action;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.tariff.TariffTreesCache;

/**
 * Дерево tree_id изменилось: сервер строит его заново при следующем расчёте.
 */
public class ActionFlushTariffTree
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        TariffTreesCache.getCache().flush( getIntParameter( "tree_id", 0 ) );
    }
}
