/*
 * Bean that holds the string value of a text parameter, on top of the fields it inherits from
 * ParamValue.
 */
package seltevo.billing.server.contract.object.bean;

/**
 * Значение текстового параметра объекта.
 */
public class TextParamValue
    extends ParamValue
{
    private String value;

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }
}
