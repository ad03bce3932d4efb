/*
 * Describes one contract object: besides the id and title from IdTitle, it keeps the owning
 * contract, the type, the validity period and the position. It also holds an entity specification
 * id and an attribute map keyed by integer. Every field is filled by its setter; dates and the map
 * stay null until set.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.Date;
import java.util.Map;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Объект договора: договор, тип объекта, название, период, позиция в списке объектов договора.
 */
public class ContractObject
    extends IdTitle
{
    private int contractId;
    private int typeId;
    private Date dateFrom;
    private Date dateTo;
    private int position;
    private int entitySpecId;
    /**
     * Holds the reference given to setEntityAttributes, so the caller and this object share one
     * map.
     */
    private Map<Integer, EntityAttr> entityAttributes;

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

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition( int position )
    {
        this.position = position;
    }

    public int getEntitySpecId()
    {
        return entitySpecId;
    }

    public void setEntitySpecId( int entitySpecId )
    {
        this.entitySpecId = entitySpecId;
    }

    public Map<Integer, EntityAttr> getEntityAttributes()
    {
        return entityAttributes;
    }

    public void setEntityAttributes( Map<Integer, EntityAttr> entityAttributes )
    {
        this.entityAttributes = entityAttributes;
    }
}
