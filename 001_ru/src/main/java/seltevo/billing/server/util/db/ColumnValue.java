package seltevo.billing.server.util.db;

/**
 * Значение колонки, подставляемое при копировании строк.
 */
public class ColumnValue
{
    private final Object value;

    public ColumnValue( Object value )
    {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }
}
