package seltevo.billing.module.contract.object.table;

import seltevo.billing.module.contract.ContractParameterTableRow;

/**
 * Строка таблицы параметров объекта: параметр (код, тип, название) и его значение текстом; в таблице показывается название.
 */
public class ObjectParameterTableRow
    extends ContractParameterTableRow
{
    public ObjectParameterTableRow( int parameterId, int parameterType, String title, String value )
    {
        super( parameterId, parameterType, title, value );
    }
}
