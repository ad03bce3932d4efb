/*
 * Filled with getInt, so a NULL column also reads as 0; updateParamValue only ever writes 0 or 1.
 */
package seltevo.billing.server.contract.object.bean;

/**
 * Значение параметра-флага объекта: 1 - включен, 0 - выключен.
 */
public class FlagParamValue
    extends ParamValue
{
    private int value;

    public int getValue()
    {
        return value;
    }

    public void setValue( int value )
    {
        this.value = value;
    }
}
