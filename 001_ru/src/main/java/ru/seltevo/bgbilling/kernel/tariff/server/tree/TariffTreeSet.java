package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.TimeUtils;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.TariffTreesCache;

/**
 * Тарифные деревья договора для модуля: привязки деревьев (дерево, сущность модуля, период) в порядке применения.
 */
public class TariffTreeSet
{
    private final String module;
    private final int moduleId;
    private final TariffTreeBuilder builder;
    private final int contractId;
    private final boolean useCache;
    private final List<Link> links = new ArrayList<>();

    public TariffTreeSet( String module, int moduleId, TariffTreeBuilder builder, int contractId, boolean useCache )
    {
        this.module = module;
        this.moduleId = moduleId;
        this.builder = builder;
        this.contractId = contractId;
        this.useCache = useCache;
    }

    public void addTariffTree( int treeId, int entityModuleId, int entityId, Date dateFrom, Date dateTo )
    {
        links.add( new Link( treeId, entityModuleId, entityId, dateFrom, dateTo ) );
    }

    /**
     * Привязка дерева к договору на период; entityModuleId, entityId - сущность модуля (0 - весь договор).
     */
    private record Link( int treeId, int entityModuleId, int entityId, Date dateFrom, Date dateTo )
    {
    }

    /**
     * Выполняет по порядку корневые узлы деревьев, действующих на момент запроса; возвращает число сработавших узлов.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public <R extends AbstractTariffRequest<?>, C extends TariffContext> int execute( R request, C context )
    {
        int result = 0;
        for( Link link : links )
        {
            if( !TimeUtils.dateInRange( request.getTime().getTime(), link.dateFrom(), link.dateTo() ) )
            {
                continue;
            }
            for( DefaultTariffTreeNode node : TariffTreesCache.getCache().getTree( link.treeId(), builder, useCache ) )
            {
                result += node.execute( request, context );
            }
        }
        return result;
    }
}
