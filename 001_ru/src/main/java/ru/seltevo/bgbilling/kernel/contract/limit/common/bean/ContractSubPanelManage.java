/*
 * Plain data holder for one journal row: the contract id, the moment of the change, the user as
 * text and the set value as a string. Each field stays 0 or null until its setter is called.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.util.Date;

/**
 * Запись журнала смены режима понижения лимита абонентом: когда, кто и что установлено.
 */
public class ContractSubPanelManage
{
    private int contractId;
    private Date date;
    private String user;
    private String value;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser( String user )
    {
        this.user = user;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }
}
