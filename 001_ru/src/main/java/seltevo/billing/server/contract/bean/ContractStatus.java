/*
 * Mutable bean for one status period of a contract. The status manager uses it both as input and
 * for rows read back from contract_status. clone is shallow, so the Date fields are shared with
 * the original. The manager replaces them through setters rather than mutating them.
 */
package seltevo.billing.server.contract.bean;

import java.util.Date;

/**
 * Статус договора на период; null в конце периода - бессрочно.
 */
public class ContractStatus
    implements Cloneable
{
    /**
     * Row id in contract_status. It stays 0 on a new bean until the manager's insert writes back
     * the generated key.
     */
    private int id;
    private int contractId;
    private int status;
    private Date dateFrom;
    private Date dateTo;
    private String comment;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    @Override
    public ContractStatus clone()
    {
        try
        {
            // Cannot fail, because the class implements Cloneable. The catch exists only to handle
            // the checked exception.
            return (ContractStatus)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Leaves id, contractId and status at 0, and the dates and comment null.
     */
    public ContractStatus()
    {
    }

    /**
     * Копия статуса из бина веб-сервиса.
     */
    public ContractStatus( ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus status )
    {
        // Copies each of the six fields from the web-service bean through its getters.
        this.id = status.getId();
        this.contractId = status.getContractId();
        this.status = status.getStatus();
        this.dateFrom = status.getDateFrom();
        this.dateTo = status.getDateTo();
        this.comment = status.getComment();
    }
}
