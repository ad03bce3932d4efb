/*
 * Bean for one chosen item of a list parameter; toString picks the text to show, preferring the
 * catalogue title for a positive id and falling back to customValue.
 */
package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

/**
 * Значение параметра-списка: код элемента и его название; код &lt;= 0 - своё значение (customValue).
 */
public class ListParamValue
{
    private int id;
    private String value;
    private String customValue;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    public String getCustomValue()
    {
        return customValue;
    }

    public void setCustomValue( String customValue )
    {
        this.customValue = customValue;
    }

    @Override
    public String toString()
    {
        // For id 3 and value A it gives A; for id -1 and customValue x it gives x; with neither
        // text set it gives an empty string, never null.
        return id > 0 && value != null ? value : (customValue != null ? customValue : "");
    }
}
