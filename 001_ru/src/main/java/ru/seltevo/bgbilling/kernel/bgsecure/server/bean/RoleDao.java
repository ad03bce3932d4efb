/*
 * Maps roles between the database and Role objects, using a connection owned by the caller. list
 * loads every role, every permission kit (through PermissionKitDao.getMap) and every parent-child
 * link. It then runs the caller's filter only to choose which of those preloaded objects to
 * return. get and roleItemList are built on list. update replaces a role's kit and child links
 * after writing its row, and delete clears links on both sides. The static helpers generatedId and
 * execute are also used by the other DAOs in this package.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;

/**
 * Роли (bgsecure_role), их наборы прав (bgsecure_role_kit) и дочерние роли (bgsecure_role_child).
 */
public class RoleDao
    implements AutoCloseable
{
    private final Connection con;

    public RoleDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Роли по условию (null - все) с их наборами прав и дочерними ролями, в порядке orderBy (null - по названию).
     */
    public List<Role> list( String where, String orderBy, Object... params )
        throws BGException
    {
        // all holds every role by id in title order, whatever the filter. result receives only the
        // roles the filter selects.
        Map<Integer, Role> all = new LinkedHashMap<>();
        List<Role> result = new ArrayList<>();
        try( Statement st = con.createStatement() )
        {
            try( ResultSet rs = st.executeQuery( "SELECT id, title, description FROM bgsecure_role ORDER BY title" ) )
            {
                while( rs.next() )
                {
                    Role role = new Role();
                    role.setId( rs.getInt( 1 ) );
                    role.setTitle( rs.getString( 2 ) );
                    role.setDescription( rs.getString( 3 ) );
                    all.put( role.getId(), role );
                }
            }
            // Every call loads all kits with their actions and groups, even when a single role is
            // wanted.
            Map<Integer, PermissionKit> kits = new PermissionKitDao( con ).getMap();
            try( ResultSet rs = st.executeQuery( "SELECT role_id, kit_id FROM bgsecure_role_kit" ) )
            {
                while( rs.next() )
                {
                    Role role = all.get( rs.getInt( 1 ) );
                    PermissionKit kit = kits.get( rs.getInt( 2 ) );
                    if( role != null && kit != null )
                    {
                        role.getPermissionKits().add( kit );
                    }
                }
            }
            try( ResultSet rs = st.executeQuery( "SELECT role_id, child_id FROM bgsecure_role_child" ) )
            {
                while( rs.next() )
                {
                    Role role = all.get( rs.getInt( 1 ) );
                    Role child = all.get( rs.getInt( 2 ) );
                    if( role != null && child != null )
                    {
                        // A child is the same Role object held in all, so it brings its own kits
                        // and children. A cycle of links in the table therefore becomes a cycle of
                        // objects.
                        role.getChildren().add( child );
                    }
                }
            }
            // where and orderBy are placed into the SQL text as given, and only params are bound.
            // For example, list("id=?", null, 5) runs "SELECT id FROM bgsecure_role WHERE id=?
            // ORDER BY title" with 5 bound.
            String query = "SELECT id FROM bgsecure_role" + (where != null ? " WHERE " + where : "") + " ORDER BY " + (orderBy != null ? orderBy : "title");
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                // The null check lets a caller pass a null params array.
                for( int i = 0; params != null && i < params.length; i++ )
                {
                    ps.setObject( i + 1, params[i] );
                }
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        // Ids are mapped back to the preloaded objects, so each returned role has
                        // its complete set of kits and children.
                        result.add( all.get( rs.getInt( 1 ) ) );
                    }
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    public Role get( int id )
        throws BGException
    {
        List<Role> list = list( "id=?", null, id );
        // The filter is on id, so the list holds at most the one role; null when none matches.
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Роли по названию; с initChilds - с дочерними ролями.
     */
    public List<RoleItem> roleItemList( boolean initChilds )
        throws BGException
    {
        Map<Integer, RoleItem> items = new LinkedHashMap<>();
        // With no filter and no order, this returns every role in title order.
        List<Role> roles = list( null, null );
        for( Role role : roles )
        {
            RoleItem item = new RoleItem();
            item.setId( role.getId() );
            item.setTitle( role.getTitle() );
            items.put( role.getId(), item );
        }
        if( initChilds )
        {
            for( Role role : roles )
            {
                for( Role child : role.getChildren() )
                {
                    // The children point to the same RoleItem instances as the top level, so a
                    // child role appears both at top level and under each of its parents.
                    items.get( role.getId() ).getChildren().add( items.get( child.getId() ) );
                }
            }
        }
        return new ArrayList<>( items.values() );
    }

    /**
     * Новая (id=0) или изменённая роль с её наборами прав и дочерними ролями; новая роль получает код.
     */
    public void update( Role role )
        throws BGException
    {
        // Any id of zero or below counts as new, and the generated id is written back before the
        // links are saved.
        boolean isNew = role.getId() <= 0;
        try
        {
            try( PreparedStatement ps = con.prepareStatement( isNew ? "INSERT INTO bgsecure_role SET title=?, description=?"
                                                                    : "UPDATE bgsecure_role SET title=?, description=? WHERE id=?",
                                                              Statement.RETURN_GENERATED_KEYS ) )
            {
                ps.setString( 1, role.getTitle() );
                ps.setString( 2, role.getDescription() );
                if( !isNew )
                {
                    ps.setInt( 3, role.getId() );
                }
                ps.executeUpdate();
                if( isNew )
                {
                    role.setId( generatedId( ps ) );
                }
            }
            // Only kit ids are written here. The contents of each kit are saved by
            // PermissionKitDao.update.
            execute( con, "DELETE FROM bgsecure_role_kit WHERE role_id=?", role.getId() );
            for( PermissionKit kit : role.getPermissionKits() )
            {
                execute( con, "INSERT IGNORE INTO bgsecure_role_kit SET role_id=?, kit_id=?", role.getId(), kit.getId() );
            }
            execute( con, "DELETE FROM bgsecure_role_child WHERE role_id=?", role.getId() );
            for( Role child : role.getChildren() )
            {
                execute( con, "INSERT IGNORE INTO bgsecure_role_child SET role_id=?, child_id=?", role.getId(), child.getId() );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void delete( int id )
        throws BGException
    {
        try
        {
            execute( con, "DELETE FROM bgsecure_role_kit WHERE role_id=?", id );
            // Removing the links on both sides means no other role keeps this one as a child.
            execute( con, "DELETE FROM bgsecure_role_child WHERE role_id=? OR child_id=?", id, id );
            execute( con, "DELETE FROM bgsecure_role WHERE id=?", id );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public void close()
    {
    }

    /**
     * Reads the first generated key. This is meant to run after executeUpdate on a statement
     * prepared with RETURN_GENERATED_KEYS.
     */
    static int generatedId( PreparedStatement ps )
        throws SQLException
    {
        try( ResultSet rs = ps.getGeneratedKeys() )
        {
            rs.next();
            return rs.getInt( 1 );
        }
    }

    static void execute( Connection con, String query, Object... params )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // Parameters are bound in order from index 1. A call with no extra arguments gets an
            // empty array and runs the query as it is.
            for( int i = 0; i < params.length; i++ )
            {
                ps.setObject( i + 1, params[i] );
            }
            ps.executeUpdate();
        }
    }
}
