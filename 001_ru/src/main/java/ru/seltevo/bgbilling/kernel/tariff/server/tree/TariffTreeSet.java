package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import seltevo.billing.server.tariff.TariffTreeBuilder;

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
}
