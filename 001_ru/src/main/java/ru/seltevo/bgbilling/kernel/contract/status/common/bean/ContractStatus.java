/*
 * Bean for one period of one contract's status, with an integer status code, the from and to dates
 * and a comment; the id comes from Id. A nested Builder fills the fields through chained calls.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Статус договора на период date1 - date2 (null в конце - бессрочно).
 */
public class ContractStatus
    extends Id
{
    /**
     * The owning contract's id; it is kept apart from the inherited id, which identifies the
     * period record itself.
     */
    private int contractId;
    private Date dateFrom;
    /**
     * Null is used for a status period with no end.
     */
    private Date dateTo;
    /**
     * Integer status code; StatusCache.getStatusTitle turns it into a title.
     */
    private int status;
    private String comment;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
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

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Fills a single instance. build returns that same object each time, so calling a setter after
     * build also changes the object already returned; use one builder per status.
     */
    public static class Builder
    {
        private final ContractStatus status = new ContractStatus();

        public Builder setId( int id )
        {
            // The id lives in the superclass, so it is set through the inherited setter rather
            // than directly.
            status.setId( id );
            return this;
        }

        public Builder setContractId( int contractId )
        {
            // The other setters write the fields directly, which the nested class may do within
            // the same outer class.
            status.contractId = contractId;
            return this;
        }

        public Builder setDateFrom( Date dateFrom )
        {
            status.dateFrom = dateFrom;
            return this;
        }

        public Builder setDateTo( Date dateTo )
        {
            status.dateTo = dateTo;
            return this;
        }

        public Builder setStatus( int value )
        {
            status.status = value;
            return this;
        }

        public Builder setComment( String comment )
        {
            status.comment = comment;
            return this;
        }

        public ContractStatus build()
        {
            return status;
        }
    }
}
