package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Объект договора: договор, тип объекта, дата начала.
 */
public class ContractObject
    extends Id
{
    private int contractId;
    private int typeId;
    private Date dateFrom;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public void setTypeId( int typeId )
    {
        this.typeId = typeId;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }
}
