package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;

/**
 * DAO периодов продуктов договоров (здесь - только то, что нужно ContractRuntimeMap).
 */
public class ProductPeriodDao
    implements AutoCloseable
{
    protected final Connection con;
    protected final int moduleId;

    public ProductPeriodDao( Connection con, int moduleId )
    {
        this.con = con;
        this.moduleId = moduleId;
    }

    @Override
    public void close()
    {
    }
}
