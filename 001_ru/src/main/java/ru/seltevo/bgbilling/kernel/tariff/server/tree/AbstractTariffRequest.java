/*
 * Base for tariff tree requests: it holds the contract, the moment of the request and the
 * connection, fixed at construction, plus the service cost of type S that the nodes compute;
 * contractId and serviceCost stay public and mutable.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.sql.Connection;
import java.util.Calendar;

/**
 * Запрос к тарифному дереву: договор, момент, соединение и рассчитываемая стоимость услуги.
 */
public abstract class AbstractTariffRequest<S extends ServiceCost>
{
    public int contractId;
    public S serviceCost;

    private final Connection con;
    private final Calendar time;

    protected AbstractTariffRequest( Connection con, int contractId, Calendar time, S serviceCost )
    {
        this.con = con;
        this.contractId = contractId;
        this.time = time;
        this.serviceCost = serviceCost;
    }

    public Connection getConnection()
    {
        return con;
    }

    public Calendar getTime()
    {
        return time;
    }
}
