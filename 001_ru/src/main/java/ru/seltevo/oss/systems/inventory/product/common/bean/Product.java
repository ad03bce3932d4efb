/*
 * Plain data bean for a product on a contract: contract, account, product spec, validity period,
 * activation and deactivation details, device fields and texts, with a fluent Builder. The Builder
 * holds one Product. Each of its setters forwards to the bean's own setter and returns the
 * Builder, so calls chain, and build returns that same object, not a copy.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.math.BigDecimal;
import java.util.Date;
import ru.seltevo.common.model.Id;

/**
 * Продукт (подписка) на договоре: экземпляр спецификации продукта с периодом действия (таблица inv_product).
 */
public class Product
    extends Id
{
    /**
     * Ids are plain ints that default to 0 when never set. Nothing here checks that the contract,
     * account or spec they refer to exists.
     */
    private int contractId;
    private int accountId;
    private int productSpecId;
    /**
     * Date fields hold mutable java.util.Date objects by reference. The getter returns the stored
     * object, so changing it changes the bean.
     */
    private Date timeFrom;
    private Date timeTo;
    private int activationModeId;
    private Date activationTime;
    /**
     * Null until set; setActivationPrice stores the given BigDecimal as is.
     */
    private BigDecimal activationPrice;
    private Date deactivationTime;
    private int userId;
    private String deviceProductId;
    /**
     * A short, so values range from -32768 to 32767.
     */
    private short deviceState;
    private String comment;
    private String description;
    /**
     * Set apart from productSpecId; nothing here keeps the title and the id in agreement.
     */
    private String productSpecTitle;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getAccountId()
    {
        return accountId;
    }

    public void setAccountId( int accountId )
    {
        this.accountId = accountId;
    }

    public int getProductSpecId()
    {
        return productSpecId;
    }

    public void setProductSpecId( int productSpecId )
    {
        this.productSpecId = productSpecId;
    }

    public Date getTimeFrom()
    {
        return timeFrom;
    }

    public void setTimeFrom( Date timeFrom )
    {
        this.timeFrom = timeFrom;
    }

    public Date getTimeTo()
    {
        return timeTo;
    }

    public void setTimeTo( Date timeTo )
    {
        this.timeTo = timeTo;
    }

    public int getActivationModeId()
    {
        return activationModeId;
    }

    public void setActivationModeId( int activationModeId )
    {
        this.activationModeId = activationModeId;
    }

    public Date getActivationTime()
    {
        return activationTime;
    }

    public void setActivationTime( Date activationTime )
    {
        this.activationTime = activationTime;
    }

    public BigDecimal getActivationPrice()
    {
        return activationPrice;
    }

    public void setActivationPrice( BigDecimal activationPrice )
    {
        this.activationPrice = activationPrice;
    }

    public Date getDeactivationTime()
    {
        return deactivationTime;
    }

    public void setDeactivationTime( Date deactivationTime )
    {
        this.deactivationTime = deactivationTime;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    public String getDeviceProductId()
    {
        return deviceProductId;
    }

    public void setDeviceProductId( String deviceProductId )
    {
        this.deviceProductId = deviceProductId;
    }

    public short getDeviceState()
    {
        return deviceState;
    }

    public void setDeviceState( short deviceState )
    {
        this.deviceState = deviceState;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public String getProductSpecTitle()
    {
        return productSpecTitle;
    }

    public void setProductSpecTitle( String productSpecTitle )
    {
        this.productSpecTitle = productSpecTitle;
    }

    /**
     * Each call starts a new, empty Product, so ids default to 0 and objects to null.
     */
    public static Builder builder()
    {
        return new Builder( new Product() );
    }

    /**
     * Построитель, пишущий прямо в заданный объект.
     */
    public static Builder builder( Product product )
    {
        // Changes the passed object in place. Null is accepted here and only fails with
        // NullPointerException at the first setter call.
        return new Builder( product );
    }

    public static class Builder
    {
        /**
         * The Builder's only state, fixed at construction and shared by every setter and build.
         */
        private final Product bean;

        private Builder( Product bean )
        {
            this.bean = bean;
        }

        /**
         * Goes to the id setter inherited from Id.
         */
        public Builder setId( int id )
        {
            bean.setId( id );
            return this;
        }

        public Builder setContractId( int contractId )
        {
            bean.setContractId( contractId );
            return this;
        }

        public Builder setAccountId( int accountId )
        {
            bean.setAccountId( accountId );
            return this;
        }

        public Builder setProductSpecId( int productSpecId )
        {
            bean.setProductSpecId( productSpecId );
            return this;
        }

        public Builder setTimeFrom( Date timeFrom )
        {
            bean.setTimeFrom( timeFrom );
            return this;
        }

        public Builder setTimeTo( Date timeTo )
        {
            bean.setTimeTo( timeTo );
            return this;
        }

        public Builder setActivationModeId( int activationModeId )
        {
            bean.setActivationModeId( activationModeId );
            return this;
        }

        public Builder setActivationTime( Date activationTime )
        {
            bean.setActivationTime( activationTime );
            return this;
        }

        public Builder setActivationPrice( BigDecimal activationPrice )
        {
            bean.setActivationPrice( activationPrice );
            return this;
        }

        public Builder setDeactivationTime( Date deactivationTime )
        {
            bean.setDeactivationTime( deactivationTime );
            return this;
        }

        public Builder setUserId( int userId )
        {
            bean.setUserId( userId );
            return this;
        }

        public Builder setDeviceProductId( String deviceProductId )
        {
            bean.setDeviceProductId( deviceProductId );
            return this;
        }

        /**
         * Takes a short, like the field. A method call does not narrow an int literal, so callers
         * write setDeviceState((short) 1).
         */
        public Builder setDeviceState( short deviceState )
        {
            bean.setDeviceState( deviceState );
            return this;
        }

        public Builder setComment( String comment )
        {
            bean.setComment( comment );
            return this;
        }

        public Builder setDescription( String description )
        {
            bean.setDescription( description );
            return this;
        }

        public Builder setProductSpecTitle( String productSpecTitle )
        {
            bean.setProductSpecTitle( productSpecTitle );
            return this;
        }

        /**
         * Returns the same bean each time. Two build calls give one shared object, and setters
         * used after build still change it.
         */
        public Product build()
        {
            return bean;
        }
    }
}
