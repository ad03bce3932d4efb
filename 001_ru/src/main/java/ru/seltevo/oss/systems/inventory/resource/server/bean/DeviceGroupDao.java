/*
 * Stores one module's device groups in that module's own table and assembles them into a tree. The
 * constructor picks the table. getFromRS and updateImpl map one row to a DeviceGroup and back for
 * the inherited DAO methods. root() loads every group and hangs each one under its parent. delete
 * refuses a group that still has children, and it clears the group's link rows before removing the
 * group.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;

/**
 * Группы устройств модуля (таблица inv_device_group, у модуля - inv_device_group_&lt;код модуля&gt;).
 */
public class DeviceGroupDao
    extends AbstractIdDao<DeviceGroup>
{
    public DeviceGroupDao( Connection con, int moduleId )
    {
        // A module code of 0 or below keeps the plain table name. Module 5, for example, gives
        // inv_device_group_5, and delete carries that suffix into the link table name.
        super( con, moduleId, "inv_device_group" + (moduleId > 0 ? "_" + moduleId : "") );
    }

    @Override
    protected DeviceGroup getFromRS( ResultSet rs )
        throws SQLException
    {
        DeviceGroup group = new DeviceGroup();
        group.setId( rs.getInt( "id" ) );
        group.setParentId( rs.getInt( "parentId" ) );
        group.setTitle( rs.getString( "title" ) );
        group.setComment( rs.getString( "comment" ) );
        return group;
    }

    @Override
    protected void updateImpl( DeviceGroup group )
        throws SQLException
    {
        // An id of 0 or less means the group has not been stored yet. The statement then becomes
        // an INSERT, and the generated id is written back into the bean afterwards.
        boolean update = group.getId() > 0;
        // The MySQL INSERT ... SET form lets insert and update share one column list. The WHERE
        // placeholder is appended only for updates, so parameter 4 exists only in that case.
        try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET parentId=?, title=?, comment=?"
                                                          + (update ? " WHERE id=?" : ""), Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, group.getParentId() );
            ps.setString( 2, group.getTitle() );
            ps.setString( 3, group.getComment() );
            if( update )
            {
                ps.setInt( 4, group.getId() );
            }
            ps.executeUpdate();
            if( !update )
            {
                group.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }

    /**
     * Корень дерева (код 0); группа, чей родитель не найден, - на верхнем уровне.
     */
    public DeviceGroup root()
        throws BGException
    {
        DeviceGroup root = new DeviceGroup();
        root.setTitle( "Группы устройств" );
        // Children are appended in list order, so sorting by title here also sets the order of
        // each parent's children.
        List<DeviceGroup> list = list( null, "title" );
        Map<Integer, DeviceGroup> map = new HashMap<>();
        // The map must be filled completely before any linking, because in title order a child may
        // come before its parent.
        list.forEach( group -> map.put( group.getId(), group ) );
        // A group whose parentId, such as 0, matches no loaded group is attached to the synthetic
        // root, which has no id of its own.
        list.forEach( group -> map.getOrDefault( group.getParentId(), root ).getChildren().add( group ) );
        return root;
    }

    /**
     * Группу с вложенными группами удалить нельзя; устройства группы из неё выходят.
     */
    @Override
    public int delete( int id )
        throws BGException
    {
        // Finding any row whose parentId equals this id is enough to block the deletion. Only
        // direct children are checked.
        if( get( "parentId=?", id ) != null )
        {
            throw new BGMessageException( "Удаление невозможно, у группы есть вложенные группы." );
        }
        // The link table name comes from replacing the prefix, so module 5 deletes from
        // inv_device_group_link_5. Links are removed before super.delete removes the group row.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName.replace( "inv_device_group", "inv_device_group_link" ) + " WHERE deviceGroupId=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return super.delete( id );
    }
}
