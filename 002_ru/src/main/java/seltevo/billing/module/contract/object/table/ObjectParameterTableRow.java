package seltevo.billing.module.contract.object.table;

/**
 * Строка таблицы параметров объекта: параметр (код, тип, название) и его значение текстом; в таблице показывается название.
 */
public class ObjectParameterTableRow
{
    private final int parameterId;
    private final int parameterType;
    private final String title;
    private final String value;

    public ObjectParameterTableRow( int parameterId, int parameterType, String title, String value )
    {
        this.parameterId = parameterId;
        this.parameterType = parameterType;
        this.title = title;
        this.value = value;
    }

    public int getParameterId()
    {
        return parameterId;
    }

    public int getParameterType()
    {
        return parameterType;
    }

    public String getTitle()
    {
        return title;
    }

    public Object getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
