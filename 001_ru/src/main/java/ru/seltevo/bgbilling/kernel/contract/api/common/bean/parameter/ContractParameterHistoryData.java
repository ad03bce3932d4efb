/*
 * Mutable bean for one history entry of a contract parameter. The value and the author are plain
 * strings, and the time is a java.util.Date stored and returned by reference.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import java.util.Date;

/**
 * Запись истории параметра договора: когда, какое значение установлено и кем.
 */
public class ContractParameterHistoryData
{
    private Date when;
    private String value;
    private String who;

    public Date getWhen()
    {
        return when;
    }

    public void setWhen( Date when )
    {
        this.when = when;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    public String getWho()
    {
        return who;
    }

    public void setWho( String who )
    {
        this.who = who;
    }
}
