/*
 * Holds a date read with ResultSet.getDate, so it is a java.sql.Date, or null for a NULL column.
 */
package seltevo.billing.server.contract.object.bean;

import java.util.Date;

/**
 * Значение параметра-даты объекта.
 */
public class DateParamValue
    extends ParamValue
{
    private Date value;

    public Date getValue()
    {
        return value;
    }

    public void setValue( Date value )
    {
        this.value = value;
    }
}
