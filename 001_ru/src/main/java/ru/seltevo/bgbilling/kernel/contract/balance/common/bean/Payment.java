/*
 * Mutable bean for one payment to a contract: date, sum, payment type, comment and user, with the
 * id inherited from Id. The nested Builder fills a single instance through chained setters and
 * returns it from build. Unlike the builder in Charge, it can also set the user.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Платёж на договор: дата и сумма.
 */
public class Payment
    extends Id
{
    private int userId;

    private int contractId;
    private Date date;
    /**
     * Has no default, so a payment built without setSum holds null, whereas Charge starts its sum
     * at zero.
     */
    private BigDecimal sum;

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

    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum )
    {
        this.sum = sum;
    }

    private int typeId;
    /**
     * Starts as an empty string rather than null.
     */
    private String comment = "";

    public int getTypeId()
    {
        return typeId;
    }

    public void setTypeId( int typeId )
    {
        this.typeId = typeId;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * Each builder wraps exactly one Payment, and build returns that same object. Reusing a
         * builder after build therefore changes the payment it already returned.
         */
        private final Payment payment = new Payment();

        public Builder setTypeId( int typeId )
        {
            payment.setTypeId( typeId );
            return this;
        }

        public Builder setContractId( int contractId )
        {
            payment.setContractId( contractId );
            return this;
        }

        public Builder setDate( Date date )
        {
            payment.setDate( date );
            return this;
        }

        public Builder setSum( BigDecimal sum )
        {
            payment.setSum( sum );
            return this;
        }

        public Builder setComment( String comment )
        {
            payment.setComment( comment );
            return this;
        }

        /**
         * The builder setter that Charge.Builder lacks, so payments can carry a user from
         * construction.
         */
        public Builder setUserId( int userId )
        {
            payment.setUserId( userId );
            return this;
        }

        public Payment build()
        {
            return payment;
        }
    }
}
