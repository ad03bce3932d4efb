package seltevo.billing.server.tariff;

import java.sql.Connection;

/**
 * Строит тарифные деревья и их узлы из базы на соединении вызывающего.
 */
public class TariffTreeBuilder
{
    private final Connection con;

    public TariffTreeBuilder( Connection con )
    {
        this.con = con;
    }
}
