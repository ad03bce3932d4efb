/*
 * Mutable bean for one link between a product spec and a service, with an optional validity
 * window; the id comes from Id.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Date;
import ru.seltevo.common.model.Id;

/**
 * Услуга модуля, которую даёт продукт, с периодом действия связи.
 */
public class ProductSpecServiceLink
    extends Id
{
    private int productSpecId;
    private int serviceId;
    /**
     * Display-only title of the linked service: ProductSpecServiceLinkDao fills it from a join on
     * the service table, as an empty string when none matches, and its insert never writes it.
     */
    private String serviceTitle;
    private Date dateFrom;
    private Date dateTo;

    public int getProductSpecId()
    {
        return productSpecId;
    }

    public void setProductSpecId( int productSpecId )
    {
        this.productSpecId = productSpecId;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public void setServiceId( int serviceId )
    {
        this.serviceId = serviceId;
    }

    public String getServiceTitle()
    {
        return serviceTitle;
    }

    public void setServiceTitle( String serviceTitle )
    {
        this.serviceTitle = serviceTitle;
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
}
