/*
 * Holds the id of an object_param_list_value row; ParamValueManager turns it into a title only
 * when it writes history.
 */
package seltevo.billing.server.contract.object.bean;

/**
 * Значение параметра-списка объекта: код значения справочника.
 */
public class ListParamValue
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
