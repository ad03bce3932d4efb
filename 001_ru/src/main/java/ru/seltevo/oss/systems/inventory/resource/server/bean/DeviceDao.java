/*
 * Reads and writes one module's devices and builds their tree. Table names get the module id as a
 * suffix when it is positive, and rows become objects through the constructor's factory; getFromRS
 * can also add entity attributes and group ids. updateImpl saves the row, then replaces the
 * device's group links and, when they are sent, its attributes. root turns a DeviceTreeFilter into
 * SQL conditions and links the matched rows by parentId, while move and delete refuse changes that
 * would break the tree.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityAttrDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceTreeFilter;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

/**
 * Устройства модуля (таблица inv_device, у модуля - inv_device_&lt;код модуля&gt;) с группами (inv_device_group_link)
 * и атрибутами сущности (таблицы entity_attr_*_device).
 */
public class DeviceDao<D extends Device<D, T>, T extends DeviceType>
    extends AbstractEntityAttrDao<D>
{
    /**
     * Creates the concrete device object for every row read and for the synthetic tree root.
     */
    private final Supplier<D> factory;
    private final String groupLinkTable;

    public DeviceDao( Connection con, int moduleId, int userId, Supplier<D> factory )
    {
        // Module 5 gives table inv_device_5; a module id of 0 or less keeps inv_device.
        super( con, moduleId, userId, "inv_device" + (moduleId > 0 ? "_" + moduleId : ""), "device", ENTITY_SUPPORT );
        this.factory = factory;
        // Same suffix rule as the device table, so group links stay within the module.
        this.groupLinkTable = "inv_device_group_link" + (moduleId > 0 ? "_" + moduleId : "");
    }

    @Override
    protected D getFromRS( ResultSet rs, boolean loadAttributes )
        throws SQLException, BGException
    {
        // Group ids and attributes are loaded only when loadAttributes is true, since each needs
        // extra queries per device.
        D device = factory.get();
        device.setId( rs.getInt( "id" ) );
        device.setParentId( rs.getInt( "parentId" ) );
        device.setDeviceTypeId( rs.getInt( "deviceTypeId" ) );
        device.setEntitySpecId( rs.getInt( "entitySpecId" ) );
        device.setTitle( rs.getString( "title" ) );
        device.setIdentifier( rs.getString( "identifier" ) );
        device.setHost( rs.getString( "host" ) );
        device.setUsername( rs.getString( "username" ) );
        device.setPassword( rs.getString( "password" ) );
        device.setSecret( rs.getString( "secret" ) );
        device.setDateFrom( rs.getDate( "dateFrom" ) );
        device.setDateTo( rs.getDate( "dateTo" ) );
        device.setOrderManagerDisabled( rs.getBoolean( "orderManagerDisabled" ) );
        device.setConfig( rs.getString( "config" ) );
        device.setComment( rs.getString( "comment" ) );
        if( loadAttributes )
        {
            // Uses the entitySpecId already read from this row, so that setter must run first.
            device.setEntityAttributes( getEntityAttributes( device.getEntitySpecId(), device.getId(), false ) );
            try( PreparedStatement ps = con.prepareStatement( "SELECT deviceGroupId FROM " + groupLinkTable + " WHERE deviceId=?" ) )
            {
                ps.setInt( 1, device.getId() );
                try( ResultSet groups = ps.executeQuery() )
                {
                    while( groups.next() )
                    {
                        // Adds to the set that a freshly created device already holds, so no
                        // clearing is needed.
                        device.getDeviceGroupIds().add( groups.getInt( 1 ) );
                    }
                }
            }
        }
        return device;
    }

    /**
     * Устройство с группами и атрибутами.
     */
    public D getFull( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Returns null when no row has this id.
                return rs.next() ? getFromRS( rs, true ) : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    protected void updateImpl( D device )
        throws BGException, SQLException
    {
        // Ids of 0 and below insert a new row and positive ids update; both use one MySQL-style
        // SET column list, and only the update appends WHERE id.
        boolean update = device.getId() > 0;
        try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName
                                                          + " SET parentId=?, deviceTypeId=?, entitySpecId=?, title=?, identifier=?, host=?, username=?, password=?, secret=?,"
                                                          + " dateFrom=?, dateTo=?, orderManagerDisabled=?, config=?, comment=?" + (update ? " WHERE id=?" : ""),
            Statement.RETURN_GENERATED_KEYS ) )
        {
            // Parameter order must follow the SET list, with the id last for an update.
            int i = 1;
            ps.setInt( i++, device.getParentId() );
            ps.setInt( i++, device.getDeviceTypeId() );
            ps.setInt( i++, device.getEntitySpecId() );
            ps.setString( i++, Utils.maskNull( device.getTitle() ) );
            ps.setString( i++, Utils.maskNull( device.getIdentifier() ) );
            ps.setString( i++, Utils.maskNull( device.getHost() ) );
            ps.setString( i++, Utils.maskNull( device.getUsername() ) );
            ps.setString( i++, Utils.maskNull( device.getPassword() ) );
            ps.setString( i++, Utils.maskNull( device.getSecret() ) );
            ps.setDate( i++, TimeUtils.convertDateToSqlDate( device.getDateFrom() ) );
            ps.setDate( i++, TimeUtils.convertDateToSqlDate( device.getDateTo() ) );
            ps.setBoolean( i++, device.isOrderManagerDisabled() );
            // Config and comment are written as given, so null stays NULL, unlike the masked
            // fields above.
            ps.setString( i++, device.getConfig() );
            ps.setString( i++, device.getComment() );
            if( update )
            {
                ps.setInt( i++, device.getId() );
            }
            ps.executeUpdate();
            if( !update )
            {
                // The generated key becomes the device id before the group links and attributes
                // below are written with it.
                device.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        // Group links are replaced wholesale: all old links are removed, then one row is added per
        // group id above 0. For example, groups {0, 4, 6} yield links to 4 and 6 only.
        deleteGroups( device.getId() );
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + groupLinkTable + " SET deviceId=?, deviceGroupId=?" ) )
        {
            for( int groupId : device.getDeviceGroupIds() )
            {
                if( groupId > 0 )
                {
                    ps.setInt( 1, device.getId() );
                    ps.setInt( 2, groupId );
                    ps.executeUpdate();
                }
            }
        }
        // A null attribute map leaves the stored attributes untouched.
        if( device.getEntityAttributes() != null )
        {
            updateEntityAttributes( device.getId(), device.getEntityAttributes() );
        }
    }

    private void deleteGroups( int id )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + groupLinkTable + " WHERE deviceId=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }

    /**
     * Корень дерева (код 0) с устройствами, подходящими под фильтр (поля вкладки "Общее" и атрибуты); у листьев children - null.
     */
    public D root( DeviceTreeFilter filter )
        throws BGException
    {
        // The root comes from the factory and is never stored; only its title is set.
        D root = factory.get();
        root.setTitle( "Устройства" );
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if( filter != null )
        {
            // Blank strings add no condition; other strings are trimmed and wrapped in % for a
            // substring match, so " sw " matches identifier "core-sw-1".
            if( Utils.notBlankString( filter.getIdentifier() ) )
            {
                where.add( tableName + ".identifier LIKE ?" );
                params.add( "%" + filter.getIdentifier().trim() + "%" );
            }
            if( Utils.notBlankString( filter.getHost() ) )
            {
                where.add( tableName + ".host LIKE ?" );
                params.add( "%" + filter.getHost().trim() + "%" );
            }
            // 0 selects folders only; the default of -1 adds no condition.
            if( filter.getDeviceTypeId() >= 0 )
            {
                where.add( tableName + ".deviceTypeId=?" );
                params.add( filter.getDeviceTypeId() );
            }
            // A device counts as active when its period covers CURDATE(), with an open end counted
            // as unbounded. Value 1 keeps active devices, 2 keeps the rest, and any other value
            // adds nothing.
            String active = "(" + tableName + ".dateFrom IS NULL OR " + tableName + ".dateFrom<=CURDATE())"
                            + " AND (" + tableName + ".dateTo IS NULL OR " + tableName + ".dateTo>=CURDATE())";
            if( filter.getDeviceActive() == 1 )
            {
                where.add( active );
            }
            else if( filter.getDeviceActive() == 2 )
            {
                where.add( "NOT (" + active + ")" );
            }
            // Null and non-positive ids are dropped; if none remain, no group condition is added.
            List<Integer> groups = new ArrayList<>();
            if( filter.getDeviceGroupIds() != null )
            {
                filter.getDeviceGroupIds().stream().filter( id -> id != null && id > 0 ).forEach( groups::add );
            }
            // One placeholder per group, so {3, 7} gives IN (?,?); a device in any one of the
            // groups matches.
            if( !groups.isEmpty() )
            {
                where.add( tableName + ".id IN (SELECT deviceId FROM " + groupLinkTable + " WHERE deviceGroupId IN ("
                           + String.join( ",", Collections.nCopies( groups.size(), "?" ) ) + "))" );
                params.addAll( groups );
            }
        }
        // Clauses are joined with AND, and params are appended in clause order so the placeholders
        // stay aligned. Attribute filters are passed separately, and rows come sorted by title
        // without attributes.
        List<D> list = list( false, null, null, null, filter != null ? filter.getEntityFilter() : null,
                             where.isEmpty() ? null : String.join( " AND ", where ), null, "title", params.toArray() );
        Map<Integer, D> map = new HashMap<>();
        list.forEach( device -> map.put( device.getId(), device ) );
        // The map already holds every matched device, so a parent that sorts after its child is
        // still found; a device whose parent did not match goes under the root.
        for( D device : list )
        {
            D parent = map.getOrDefault( device.getParentId(), root );
            // Leaves keep null children.
            if( parent.getChildren() == null )
            {
                parent.setChildren( new ArrayList<>() );
            }
            parent.getChildren().add( device );
        }
        return root;
    }

    /**
     * Устройства типа; loadAttributes - с атрибутами и группами.
     */
    public List<D> list( int deviceTypeId, boolean loadAttributes )
        throws BGException
    {
        // Devices of one type, sorted by title, with attributes and groups only on request.
        return list( loadAttributes, null, null, null, null, tableName + ".deviceTypeId=?", null, "title", deviceTypeId );
    }

    public List<D> listByType( int deviceTypeId, boolean loadAttributes )
        throws BGException
    {
        // Same result as list(deviceTypeId, loadAttributes).
        return list( deviceTypeId, loadAttributes );
    }

    /**
     * Устройство нельзя перенести в него самого или во вложенное в него устройство.
     */
    public void move( int parentId, Set<Integer> ids )
        throws BGException
    {
        // Walks up from the target through its ancestors until get returns null; meeting a moved
        // id there means a cycle. Example: moving {2} under 8, whose parent is 2, visits 8, then
        // 2, and throws before any update.
        for( D parent = get( parentId ); parent != null; parent = get( parent.getParentId() ) )
        {
            if( ids.contains( parent.getId() ) )
            {
                throw new BGMessageException( "Устройство нельзя перенести в него самого или во вложенное в него устройство." );
            }
        }
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET parentId=? WHERE id=?" ) )
        {
            // Each id gets its own UPDATE with the same parentId.
            for( int id : new HashSet<>( ids ) )
            {
                ps.setInt( 1, parentId );
                ps.setInt( 2, id );
                ps.executeUpdate();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Устройство с дочерними устройствами удалить нельзя.
     */
    @Override
    public int delete( int id )
        throws BGException
    {
        // Any row with this parentId blocks the deletion before anything is removed.
        if( get( "parentId=?", id ) != null )
        {
            throw new BGMessageException( "Сначала удалите дочерние устройства" );
        }
        try
        {
            // Attributes and group links are removed first, then super.delete removes the row
            // itself.
            deleteEntityAttributes( id );
            deleteGroups( id );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return super.delete( id );
    }
}
