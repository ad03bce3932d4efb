/*
 * Bean for one entry in the contract status change log: which status was set for which period
 * (date1 to date2), when it was set (date), by which user (userId), and with what comment. The id
 * comes from Id, and a nested Builder fills the fields through chained calls.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Запись журнала смены статусов: кто (userId, -1 - абонент) и когда (date) установил статус на период date1 - date2.
 */
public class ContractStatusLog
    extends Id
{
    /**
     * The contract whose status was changed; the inherited id identifies the log entry.
     */
    private int contractId;
    /**
     * The user who made the change; by the class comment, -1 means the subscriber.
     */
    private int userId;
    /**
     * When the change was made, not when the status takes effect.
     */
    private Date date;
    /**
     * The status code that was set.
     */
    private int status;
    private String comment;
    /**
     * Start of the period the logged status covers.
     */
    private Date date1;
    /**
     * End of that period; by the class comment on ContractStatus, null means the period has no
     * end.
     */
    private Date date2;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public Date getDate1()
    {
        return date1;
    }

    public void setDate1( Date date1 )
    {
        this.date1 = date1;
    }

    public Date getDate2()
    {
        return date2;
    }

    public void setDate2( Date date2 )
    {
        this.date2 = date2;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Like ContractStatus.Builder, it fills a single instance, and build returns that same object
     * each time. Later setter calls therefore change entries that were already built, so use one
     * builder per entry.
     */
    public static class Builder
    {
        private final ContractStatusLog log = new ContractStatusLog();

        public Builder setId( int id )
        {
            // The id belongs to the superclass and is set through its setter; the other setters
            // write the fields directly.
            log.setId( id );
            return this;
        }

        public Builder setContractId( int contractId )
        {
            log.contractId = contractId;
            return this;
        }

        public Builder setUserId( int userId )
        {
            log.userId = userId;
            return this;
        }

        public Builder setDate( Date date )
        {
            log.date = date;
            return this;
        }

        public Builder setStatus( int status )
        {
            log.status = status;
            return this;
        }

        public Builder setComment( String comment )
        {
            log.comment = comment;
            return this;
        }

        public Builder setDate1( Date date1 )
        {
            log.date1 = date1;
            return this;
        }

        public Builder setDate2( Date date2 )
        {
            log.date2 = date2;
            return this;
        }

        public ContractStatusLog build()
        {
            return log;
        }
    }
}
