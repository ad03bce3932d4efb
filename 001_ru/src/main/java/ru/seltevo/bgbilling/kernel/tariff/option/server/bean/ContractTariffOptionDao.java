package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;

/**
 * DAO тарифных опций договоров (здесь - только то, что нужно ContractRuntimeMap).
 */
public class ContractTariffOptionDao
    implements AutoCloseable
{
    protected final Connection con;

    public ContractTariffOptionDao( Connection con )
    {
        this.con = con;
    }

    @Override
    public void close()
    {
    }
}
