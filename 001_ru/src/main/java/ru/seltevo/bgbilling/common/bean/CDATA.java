package ru.seltevo.bgbilling.common.bean;

/**
 * Текст, который выводится в XML секцией CDATA.
 */
public class CDATA
{
    private final String value;

    public CDATA( String value )
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
