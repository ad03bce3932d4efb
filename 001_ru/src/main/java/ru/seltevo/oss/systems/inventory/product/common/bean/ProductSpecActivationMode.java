/*
 * Holds one activation mode of a product spec as a mutable bean on top of IdTitle, with a fluent
 * Builder that fills it through the plain setters. ProductSpecActivationModeDao builds it from a
 * row via builder() and writes it back through the getters. Nothing here checks or defaults a
 * value, so the int fields stay 0 and the dates stay null until set.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Date;
import ru.seltevo.common.model.IdTitle;

/**
 * Режим активации продукта: период действия режима, длительность активации (periodAmount единиц periodMode) и режимы деактивации и реактивации.
 */
public class ProductSpecActivationMode
    extends IdTitle
{
    /**
     * Id of the product spec this mode belongs to, stored as the productSpecId column.
     */
    private int productSpecId;
    /**
     * When loaded by the DAO with ResultSet.getDate, this and dateTo hold java.sql.Date instances.
     */
    private Date dateFrom;
    private Date dateTo;
    private int periodAmount;
    private int periodMode;
    /**
     * Deactivation and reactivation modes are plain int codes, passed to and from the table
     * unchanged; no set of allowed values is enforced here.
     */
    private int deactivationMode;
    private int reactivationMode;

    public int getProductSpecId()
    {
        return productSpecId;
    }

    public void setProductSpecId( int productSpecId )
    {
        this.productSpecId = productSpecId;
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

    public int getPeriodAmount()
    {
        return periodAmount;
    }

    public void setPeriodAmount( int periodAmount )
    {
        this.periodAmount = periodAmount;
    }

    public int getPeriodMode()
    {
        return periodMode;
    }

    public void setPeriodMode( int periodMode )
    {
        this.periodMode = periodMode;
    }

    public int getDeactivationMode()
    {
        return deactivationMode;
    }

    public void setDeactivationMode( int deactivationMode )
    {
        this.deactivationMode = deactivationMode;
    }

    public int getReactivationMode()
    {
        return reactivationMode;
    }

    public void setReactivationMode( int reactivationMode )
    {
        this.reactivationMode = reactivationMode;
    }

    /**
     * Starts a builder over a fresh, empty bean.
     */
    public static Builder builder()
    {
        return new Builder( new ProductSpecActivationMode() );
    }

    /**
     * Построитель, пишущий прямо в заданный объект.
     */
    public static Builder builder( ProductSpecActivationMode productSpecActivationMode )
    {
        // Values already set on the passed object stay unless a builder setter overwrites them,
        // and build() hands back that same object.
        return new Builder( productSpecActivationMode );
    }

    /**
     * Each setter forwards to the bean's own setter and returns the builder, so calls chain in any
     * order; id and title go through the IdTitle setters.
     */
    public static class Builder
    {
        /**
         * The single instance every setter writes into; it is final, so a builder never switches
         * targets.
         */
        private final ProductSpecActivationMode bean;

        private Builder( ProductSpecActivationMode bean )
        {
            this.bean = bean;
        }

        public Builder setId( int id )
        {
            bean.setId( id );
            return this;
        }

        public Builder setTitle( String title )
        {
            bean.setTitle( title );
            return this;
        }

        public Builder setProductSpecId( int productSpecId )
        {
            bean.setProductSpecId( productSpecId );
            return this;
        }

        public Builder setDateFrom( Date dateFrom )
        {
            bean.setDateFrom( dateFrom );
            return this;
        }

        public Builder setDateTo( Date dateTo )
        {
            bean.setDateTo( dateTo );
            return this;
        }

        public Builder setPeriodAmount( int periodAmount )
        {
            bean.setPeriodAmount( periodAmount );
            return this;
        }

        public Builder setPeriodMode( int periodMode )
        {
            bean.setPeriodMode( periodMode );
            return this;
        }

        public Builder setDeactivationMode( int deactivationMode )
        {
            bean.setDeactivationMode( deactivationMode );
            return this;
        }

        public Builder setReactivationMode( int reactivationMode )
        {
            bean.setReactivationMode( reactivationMode );
            return this;
        }

        /**
         * Returns the wrapped bean itself, not a copy: builder setters called afterwards still
         * change it, and calling build() twice yields the same object.
         */
        public ProductSpecActivationMode build()
        {
            return bean;
        }
    }
}
