package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Устройство: узел дерева устройств (deviceTypeId 0 - папка) с атрибутами сущности по спецификации его типа.
 */
public abstract class Device<D extends Device<D, T>, T extends DeviceType>
    extends IdTitle
    implements Entity
{
    private int parentId;
    private List<D> children;
    private String identifier;
    private String host;
    private String username;
    private String password;
    private String secret;
    private int deviceTypeId;
    private Date dateFrom;
    private Date dateTo;
    private Set<Integer> deviceGroupIds = new HashSet<>();
    private String comment;
    private String config;
    private boolean orderManagerDisabled;
    private int entitySpecId;
    private Map<Integer, EntityAttr> entityAttributes;

    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    public List<D> getChildren()
    {
        return children;
    }

    public void setChildren( List<D> children )
    {
        this.children = children;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier( String identifier )
    {
        this.identifier = identifier;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost( String host )
    {
        this.host = host;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername( String username )
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword( String password )
    {
        this.password = password;
    }

    public String getSecret()
    {
        return secret;
    }

    public void setSecret( String secret )
    {
        this.secret = secret;
    }

    public int getDeviceTypeId()
    {
        return deviceTypeId;
    }

    public void setDeviceTypeId( int deviceTypeId )
    {
        this.deviceTypeId = deviceTypeId;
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

    public Set<Integer> getDeviceGroupIds()
    {
        return deviceGroupIds;
    }

    public void setDeviceGroupIds( Set<Integer> deviceGroupIds )
    {
        this.deviceGroupIds = deviceGroupIds;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public String getConfig()
    {
        return config;
    }

    public void setConfig( String config )
    {
        this.config = config;
    }

    public boolean isOrderManagerDisabled()
    {
        return orderManagerDisabled;
    }

    public void setOrderManagerDisabled( boolean orderManagerDisabled )
    {
        this.orderManagerDisabled = orderManagerDisabled;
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

    /**
     * Название устройства: тип (кроме папки), идентификатор и хост, например "Коммутатор sw-1 [10.0.0.1:161]".
     */
    public static String generateTitle( Device<?, ?> device, DeviceType type )
    {
        StringBuilder result = new StringBuilder();
        if( type != null && type.getId() > 0 )
        {
            result.append( type.getTitle() ).append( ' ' );
        }
        result.append( Utils.maskNull( device.getIdentifier() ) );
        if( Utils.notBlankString( device.getHost() ) )
        {
            result.append( " [" ).append( device.getHost() ).append( ']' );
        }
        return result.toString().trim();
    }
}
