package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

/**
 * Тип параметра договора: код типа и таблица значений.
 */
public enum ContractParameterPrefType
{
    TYPE_ADDRESS( 2, "contract_parameter_type_2" );

    private final int id;
    private final String tableName;

    ContractParameterPrefType( int id, String tableName )
    {
        this.id = id;
        this.tableName = tableName;
    }

    public int getId()
    {
        return id;
    }

    public String getTableName()
    {
        return tableName;
    }
}
