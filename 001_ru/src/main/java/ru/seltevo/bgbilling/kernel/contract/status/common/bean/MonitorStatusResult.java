/*
 * Row bean for the status monitor: a contract's id, title and comment, its current status as text
 * with that status's start and end dates, and its balance. It has getters and setters only, so
 * fields stay null or 0 until they are set.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Строка монитора статусов: договор, его текущий статус с периодом и сальдо из среза балансов.
 */
public class MonitorStatusResult
{
    private int contractId;
    private String contractTitle;
    private String contractComment;
    /**
     * Text, not a status code, so the row can be shown without looking the title up.
     */
    private String status;
    private Date statusDate;
    /**
     * End date of the current status period, kept apart from statusDate, which holds its start.
     */
    private Date statusDateTo;
    /**
     * Balance taken from the balance snapshot; BigDecimal keeps money values exact.
     */
    private BigDecimal saldo;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public void setContractTitle( String contractTitle )
    {
        this.contractTitle = contractTitle;
    }

    public String getContractComment()
    {
        return contractComment;
    }

    public void setContractComment( String contractComment )
    {
        this.contractComment = contractComment;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus( String status )
    {
        this.status = status;
    }

    public Date getStatusDate()
    {
        return statusDate;
    }

    public void setStatusDate( Date statusDate )
    {
        this.statusDate = statusDate;
    }

    public Date getStatusDateTo()
    {
        return statusDateTo;
    }

    public void setStatusDateTo( Date statusDateTo )
    {
        this.statusDateTo = statusDateTo;
    }

    public BigDecimal getSaldo()
    {
        return saldo;
    }

    public void setSaldo( BigDecimal saldo )
    {
        this.saldo = saldo;
    }
}
