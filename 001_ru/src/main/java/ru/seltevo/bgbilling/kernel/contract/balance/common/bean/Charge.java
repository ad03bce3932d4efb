/*
 * Mutable bean for one contract charge: id, contract, date, charge type, sum, comment and user.
 * ChargeDao maps it to contract_charge columns, with the type stored as pt and the user as uid,
 * and treats an id below 1 as a new row. The nested Builder fills a single instance through
 * chained setters and hands it out from build.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Расход договора: дата, тип расхода, сумма, комментарий и пользователь.
 */
public class Charge
{
    /**
     * Stays 0 until ChargeDao.update inserts the row and writes the generated key back.
     */
    private int id;
    private int contractId;
    private Date date;
    private int typeId;
    /**
     * Zero and empty-string defaults keep a fresh bean's sum and comment non-null; the setters can
     * still store null.
     */
    private BigDecimal sum = BigDecimal.ZERO;
    private String comment = "";
    /**
     * Builder has no setter for this field, so a built charge keeps user 0 unless setUserId is
     * called on it afterwards.
     */
    private int userId;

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

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public void setTypeId( int typeId )
    {
        this.typeId = typeId;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum )
    {
        this.sum = sum;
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
         * One Charge per builder. build returns this same object every time, so setters called
         * after build change a charge that was already handed out.
         */
        private final Charge charge = new Charge();

        public Builder setTypeId( int typeId )
        {
            charge.setTypeId( typeId );
            return this;
        }

        public Builder setContractId( int contractId )
        {
            charge.setContractId( contractId );
            return this;
        }

        public Builder setDate( Date date )
        {
            charge.setDate( date );
            return this;
        }

        public Builder setSum( BigDecimal sum )
        {
            charge.setSum( sum );
            return this;
        }

        public Builder setComment( String comment )
        {
            charge.setComment( comment );
            return this;
        }

        public Charge build()
        {
            return charge;
        }
    }
}
