/*
 * Describes one scheduled change of a contract's limit: the id from Id, the creating user's id and
 * name, the day and the new value. status is a raw code string, not the enum. Fields stay 0 or
 * null until set.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Задание на изменение лимита договора в день date на value: кто создал, статус (код ContractLimitAvtoStatus).
 */
public class ContractLimitAvto
    extends Id
{
    private int userId;
    private String userName;
    private Date date;
    private BigDecimal value;
    private String status;

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName( String userName )
    {
        this.userName = userName;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    public BigDecimal getValue()
    {
        return value;
    }

    public void setValue( BigDecimal value )
    {
        this.value = value;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus( String status )
    {
        this.status = status;
    }
}
