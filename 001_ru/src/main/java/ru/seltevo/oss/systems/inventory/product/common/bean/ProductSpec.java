/*
 * Data bean for a product specification. It is a node of a tree (parentId upward, children
 * downward) within a module, tied to an entity spec and its attribute values, with validity dates,
 * customer activation flags, id sets for tariffs, labels, dependencies and incompatibilities, a
 * raw data string, visibility settings, activation modes and service links. On a new object the
 * set fields, data and activationModeList hold empty values, while entityAttributes,
 * serviceLinkList and children are null, so readers must check those three. A fluent Builder
 * writes into one ProductSpec and returns that object from build.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Спецификация продукта: узел дерева продуктов модуля с атрибутами сущности (таблица inv_product_spec). data - JSON с дополнительными данными (стоимость, режим, коды несовместимости).
 */
public class ProductSpec
    extends IdTitle
    implements Entity
{
    /**
     * The parent node's id. children holds the opposite direction, and nothing here keeps the two
     * consistent.
     */
    private int parentId;
    private int moduleId;
    /**
     * Id of the entity specification. In EntitySpecDao such a spec carries its attributes as an
     * ordered list.
     */
    private int entitySpecId;
    /**
     * Starts null, unlike the set fields below, which start empty, so getEntityAttributes can
     * return null.
     */
    private Map<Integer, EntityAttr> entityAttributes;
    private String identifier;
    private boolean periodic;
    private boolean notRealtime;
    /**
     * An int that defaults to 0; nothing in this class orders specs by it.
     */
    private int priority;
    /**
     * dateFrom and dateTo hold mutable Date objects by reference, so changing a returned Date
     * changes the spec.
     */
    private Date dateFrom;
    private Date dateTo;
    private boolean activationByCustomer;
    private boolean deactivationByCustomer;
    private String comment;
    private String description;
    /**
     * The id sets start as empty HashSets, so their getters return a non-null set until a setter
     * passes null. Setters store the given set itself, not a copy, so later changes through either
     * reference are shared.
     */
    private Set<Integer> tariffIds = new HashSet<>();
    private Set<Integer> contractLabels = new HashSet<>();
    private Set<Integer> depends = new HashSet<>();
    private Set<Integer> incompatible = new HashSet<>();
    /**
     * Starts as "{}", the text of an empty JSON object. setData stores any string without parsing
     * it.
     */
    private String data = "{}";
    private boolean hideForCustomer;
    private int hideForContractGroupsMode;
    private Set<Integer> hideForContractLabels = new HashSet<>();
    /**
     * Starts as an empty ArrayList, while serviceLinkList and children start null, so these three
     * lists differ on a new object.
     */
    private List<ProductSpecActivationMode> activationModeList = new ArrayList<>();
    private List<ProductSpecServiceLink> serviceLinkList;
    /**
     * Null on a new object, which is different from an empty list of children.
     */
    private List<ProductSpec> children;

    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public void setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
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

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier( String identifier )
    {
        this.identifier = identifier;
    }

    public boolean isPeriodic()
    {
        return periodic;
    }

    public void setPeriodic( boolean periodic )
    {
        this.periodic = periodic;
    }

    public boolean isNotRealtime()
    {
        return notRealtime;
    }

    public void setNotRealtime( boolean notRealtime )
    {
        this.notRealtime = notRealtime;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority( int priority )
    {
        this.priority = priority;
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

    public boolean isActivationByCustomer()
    {
        return activationByCustomer;
    }

    public void setActivationByCustomer( boolean activationByCustomer )
    {
        this.activationByCustomer = activationByCustomer;
    }

    public boolean isDeactivationByCustomer()
    {
        return deactivationByCustomer;
    }

    public void setDeactivationByCustomer( boolean deactivationByCustomer )
    {
        this.deactivationByCustomer = deactivationByCustomer;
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

    /**
     * Returns the stored set, so adding an id through the result changes this spec.
     */
    public Set<Integer> getTariffIds()
    {
        return tariffIds;
    }

    public void setTariffIds( Set<Integer> tariffIds )
    {
        this.tariffIds = tariffIds;
    }

    public Set<Integer> getContractLabels()
    {
        return contractLabels;
    }

    public void setContractLabels( Set<Integer> contractLabels )
    {
        this.contractLabels = contractLabels;
    }

    public Set<Integer> getDepends()
    {
        return depends;
    }

    public void setDepends( Set<Integer> depends )
    {
        this.depends = depends;
    }

    public Set<Integer> getIncompatible()
    {
        return incompatible;
    }

    public void setIncompatible( Set<Integer> incompatible )
    {
        this.incompatible = incompatible;
    }

    /**
     * Not null on a new object; it is null only after setData(null).
     */
    public String getData()
    {
        return data;
    }

    public void setData( String data )
    {
        this.data = data;
    }

    public boolean isHideForCustomer()
    {
        return hideForCustomer;
    }

    public void setHideForCustomer( boolean hideForCustomer )
    {
        this.hideForCustomer = hideForCustomer;
    }

    public int getHideForContractGroupsMode()
    {
        return hideForContractGroupsMode;
    }

    public void setHideForContractGroupsMode( int hideForContractGroupsMode )
    {
        this.hideForContractGroupsMode = hideForContractGroupsMode;
    }

    public Set<Integer> getHideForContractLabels()
    {
        return hideForContractLabels;
    }

    public void setHideForContractLabels( Set<Integer> hideForContractLabels )
    {
        this.hideForContractLabels = hideForContractLabels;
    }

    public List<ProductSpecActivationMode> getActivationModeList()
    {
        return activationModeList;
    }

    public void setActivationModeList( List<ProductSpecActivationMode> activationModeList )
    {
        this.activationModeList = activationModeList;
    }

    /**
     * Can return null on a new object, so check before iterating.
     */
    public List<ProductSpecServiceLink> getServiceLinkList()
    {
        return serviceLinkList;
    }

    public void setServiceLinkList( List<ProductSpecServiceLink> serviceLinkList )
    {
        this.serviceLinkList = serviceLinkList;
    }

    /**
     * Can return null; check before iterating over child specs.
     */
    public List<ProductSpec> getChildren()
    {
        return children;
    }

    public void setChildren( List<ProductSpec> children )
    {
        this.children = children;
    }

    /**
     * A new ProductSpec, so the field defaults apply until a setter replaces them.
     */
    public static Builder builder()
    {
        return new Builder( new ProductSpec() );
    }

    /**
     * Построитель, пишущий прямо в заданный объект.
     */
    public static Builder builder( ProductSpec productSpec )
    {
        // Null is accepted here and only fails with NullPointerException at the first setter call.
        return new Builder( productSpec );
    }

    public static class Builder
    {
        /**
         * One bean for the Builder's whole life, shared by every setter and build.
         */
        private final ProductSpec bean;

        private Builder( ProductSpec bean )
        {
            this.bean = bean;
        }

        public Builder setId( int id )
        {
            bean.setId( id );
            return this;
        }

        /**
         * Goes to the title setter inherited from IdTitle.
         */
        public Builder setTitle( String title )
        {
            bean.setTitle( title );
            return this;
        }

        public Builder setParentId( int parentId )
        {
            bean.setParentId( parentId );
            return this;
        }

        public Builder setModuleId( int moduleId )
        {
            bean.setModuleId( moduleId );
            return this;
        }

        public Builder setEntitySpecId( int entitySpecId )
        {
            bean.setEntitySpecId( entitySpecId );
            return this;
        }

        /**
         * Stores the given map reference; null keeps the field at its default.
         */
        public Builder setEntityAttributes( Map<Integer, EntityAttr> entityAttributes )
        {
            bean.setEntityAttributes( entityAttributes );
            return this;
        }

        public Builder setIdentifier( String identifier )
        {
            bean.setIdentifier( identifier );
            return this;
        }

        public Builder setPeriodic( boolean periodic )
        {
            bean.setPeriodic( periodic );
            return this;
        }

        public Builder setNotRealtime( boolean notRealtime )
        {
            bean.setNotRealtime( notRealtime );
            return this;
        }

        public Builder setPriority( int priority )
        {
            bean.setPriority( priority );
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

        public Builder setActivationByCustomer( boolean activationByCustomer )
        {
            bean.setActivationByCustomer( activationByCustomer );
            return this;
        }

        public Builder setDeactivationByCustomer( boolean deactivationByCustomer )
        {
            bean.setDeactivationByCustomer( deactivationByCustomer );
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

        /**
         * Stores the given set itself. Passing null replaces the empty default with null, and
         * getTariffIds then returns null.
         */
        public Builder setTariffIds( Set<Integer> tariffIds )
        {
            bean.setTariffIds( tariffIds );
            return this;
        }

        public Builder setContractLabels( Set<Integer> contractLabels )
        {
            bean.setContractLabels( contractLabels );
            return this;
        }

        public Builder setDepends( Set<Integer> depends )
        {
            bean.setDepends( depends );
            return this;
        }

        public Builder setIncompatible( Set<Integer> incompatible )
        {
            bean.setIncompatible( incompatible );
            return this;
        }

        /**
         * No JSON check: any text, including null, replaces the "{}" default.
         */
        public Builder setData( String data )
        {
            bean.setData( data );
            return this;
        }

        public Builder setHideForCustomer( boolean hideForCustomer )
        {
            bean.setHideForCustomer( hideForCustomer );
            return this;
        }

        public Builder setHideForContractGroupsMode( int hideForContractGroupsMode )
        {
            bean.setHideForContractGroupsMode( hideForContractGroupsMode );
            return this;
        }

        public Builder setHideForContractLabels( Set<Integer> hideForContractLabels )
        {
            bean.setHideForContractLabels( hideForContractLabels );
            return this;
        }

        /**
         * Passing null replaces the empty default list with null.
         */
        public Builder setActivationModeList( List<ProductSpecActivationMode> activationModeList )
        {
            bean.setActivationModeList( activationModeList );
            return this;
        }

        public Builder setServiceLinkList( List<ProductSpecServiceLink> serviceLinkList )
        {
            bean.setServiceLinkList( serviceLinkList );
            return this;
        }

        /**
         * Stores the list reference only. The children's parentId values are not changed.
         */
        public Builder setChildren( List<ProductSpec> children )
        {
            bean.setChildren( children );
            return this;
        }

        /**
         * Returns the same object on every call, and setters used after build still change it.
         */
        public ProductSpec build()
        {
            return bean;
        }
    }
}
