/*
 * Maps permission kits between the database and PermissionKit objects, using a connection owned by
 * the caller. getMap builds every kit in a single pass. It reads the kit rows, then the action
 * rows, then loads every action group through BGSActionGroupDao and attaches the groups named in
 * the link table. get, and RoleDao.list, rely on that full map. update saves the kit row and then
 * replaces both of its link tables. delete clears every table that holds the kit id, the kit row
 * last. The two list methods read lighter summaries straight from SQL.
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
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Наборы прав (bgsecure_kit), их действия (bgsecure_kit_action) и группы действий (bgsecure_kit_action_group).
 */
public class PermissionKitDao
    implements AutoCloseable
{
    private final Connection con;

    public PermissionKitDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Все наборы с действиями и группами действий: код - набор.
     */
    public Map<Integer, PermissionKit> getMap()
        throws BGException
    {
        // A LinkedHashMap keeps the kits in title order while allowing lookup by id when the link
        // rows are attached.
        Map<Integer, PermissionKit> kits = new LinkedHashMap<>();
        try( Statement st = con.createStatement() )
        {
            try( ResultSet rs = st.executeQuery( "SELECT * FROM bgsecure_kit ORDER BY title" ) )
            {
                while( rs.next() )
                {
                    PermissionKit kit = new PermissionKit();
                    kit.setId( rs.getInt( "id" ) );
                    kit.setTitle( rs.getString( "title" ) );
                    kit.setDescription( rs.getString( "description" ) );
                    // These four columns hold lists stored as strings and are converted by Utils.
                    // update writes them back with Utils.toString, so the two conversions must
                    // stay matched.
                    kit.setContractLabels( Utils.toIntegerList( rs.getString( "contract_labels" ) ) );
                    kit.setDomenIds( Utils.toIntegerList( rs.getString( "domains" ) ) );
                    kit.setPids( Utils.toList( rs.getString( "pids" ) ) );
                    kit.setContractObjects( Utils.toList( rs.getString( "contract_objects" ) ) );
                    kits.put( kit.getId(), kit );
                }
            }
            // The same Statement is reused. Each ResultSet is closed by its try block before the
            // next query, and in JDBC a new query on a Statement closes that Statement's current
            // result set anyway.
            try( ResultSet rs = st.executeQuery( "SELECT kit_id, mid, action_id FROM bgsecure_kit_action" ) )
            {
                while( rs.next() )
                {
                    PermissionKit kit = kits.get( rs.getInt( 1 ) );
                    if( kit != null )
                    {
                        kit.getActions().add( new BGSAction( rs.getString( 2 ), rs.getInt( 3 ) ) );
                    }
                }
            }
            Map<Integer, BGSActionGroup> groups = new LinkedHashMap<>();
            // Each group arrives with its own actions already loaded. The same group object is
            // added to every kit that names it, so the kits share those instances.
            new BGSActionGroupDao( con ).getList().forEach( g -> groups.put( g.getId(), g ) );
            try( ResultSet rs = st.executeQuery( "SELECT kit_id, group_id FROM bgsecure_kit_action_group" ) )
            {
                while( rs.next() )
                {
                    PermissionKit kit = kits.get( rs.getInt( 1 ) );
                    BGSActionGroup group = groups.get( rs.getInt( 2 ) );
                    // A link row is skipped when its kit or its group no longer has a row.
                    if( kit != null && group != null )
                    {
                        kit.getActionGroups().add( group );
                    }
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return kits;
    }

    public PermissionKit get( int id )
        throws BGException
    {
        // Builds the whole map just to pick out one kit, so the cost is the same as getMap.
        // Returns null for an unknown id.
        return getMap().get( id );
    }

    /**
     * Reads only the id and title of each kit, in title order, and loads no actions or groups.
     */
    public List<IdTitle> getKitItems()
        throws BGException
    {
        List<IdTitle> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM bgsecure_kit ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.add( new IdTitle( rs.getInt( 1 ), rs.getString( 2 ) ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    public List<PermissionKitItem> getPermissionKitItems()
        throws BGException
    {
        List<PermissionKitItem> result = new ArrayList<>();
        // Each count comes from its own correlated subquery. For example, a kit with 3 action
        // rows, 1 group link and 2 role links gives 3, 1 and 2; a kit with none of these gives
        // zeros.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, description,"
                                                          + " (SELECT COUNT(*) FROM bgsecure_kit_action WHERE kit_id=kit.id),"
                                                          + " (SELECT COUNT(*) FROM bgsecure_kit_action_group WHERE kit_id=kit.id),"
                                                          + " (SELECT COUNT(*) FROM bgsecure_role_kit WHERE kit_id=kit.id)"
                                                          + " FROM bgsecure_kit AS kit ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                PermissionKitItem item = new PermissionKitItem();
                item.setId( rs.getInt( 1 ) );
                item.setTitle( rs.getString( 2 ) );
                item.setDescription( rs.getString( 3 ) );
                item.setActionCount( rs.getInt( 4 ) );
                item.setActionGroupCount( rs.getInt( 5 ) );
                item.setRoleCount( rs.getInt( 6 ) );
                result.add( item );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * Новый (id=0) или изменённый набор вместе с его действиями и группами; новый набор получает код.
     */
    public void update( PermissionKit kit )
        throws BGException
    {
        boolean isNew = kit.getId() <= 0;
        // The column list is shared by both statements. For id 4 the statement is "UPDATE ...
        // WHERE id=?" with 7 parameters, while for id 0 it is an INSERT with 6.
        String query = (isNew ? "INSERT INTO bgsecure_kit SET " : "UPDATE bgsecure_kit SET ")
                       + "title=?, description=?, contract_labels=?, domains=?, pids=?, contract_objects=?" + (isNew ? "" : " WHERE id=?");
        try
        {
            // Generated keys are requested in both cases, but they are read only after an insert.
            try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
            {
                ps.setString( 1, kit.getTitle() );
                ps.setString( 2, kit.getDescription() );
                ps.setString( 3, Utils.toString( kit.getContractLabels() ) );
                ps.setString( 4, Utils.toString( kit.getDomenIds() ) );
                ps.setString( 5, Utils.toString( kit.getPids() ) );
                ps.setString( 6, Utils.toString( kit.getContractObjects() ) );
                if( !isNew )
                {
                    ps.setInt( 7, kit.getId() );
                }
                ps.executeUpdate();
                if( isNew )
                {
                    // The new id must be set before the link rows below, which are keyed by
                    // kit.getId().
                    kit.setId( RoleDao.generatedId( ps ) );
                }
            }
            // The kit's actions are replaced: old rows go first, then the current list is
            // inserted, and INSERT IGNORE skips any row rejected as a duplicate key.
            RoleDao.execute( con, "DELETE FROM bgsecure_kit_action WHERE kit_id=?", kit.getId() );
            try( PreparedStatement ps = con.prepareStatement( "INSERT IGNORE INTO bgsecure_kit_action SET kit_id=?, mid=?, action_id=?" ) )
            {
                for( BGSAction action : kit.getActions() )
                {
                    ps.setInt( 1, kit.getId() );
                    ps.setString( 2, action.mid );
                    ps.setInt( 3, action.actionID );
                    ps.executeUpdate();
                }
            }
            // Only the group ids are stored here. The contents of each group are saved by
            // BGSActionGroupDao.update, not by this method.
            RoleDao.execute( con, "DELETE FROM bgsecure_kit_action_group WHERE kit_id=?", kit.getId() );
            try( PreparedStatement ps = con.prepareStatement( "INSERT IGNORE INTO bgsecure_kit_action_group SET kit_id=?, group_id=?" ) )
            {
                for( BGSActionGroup group : kit.getActionGroups() )
                {
                    ps.setInt( 1, kit.getId() );
                    ps.setInt( 2, group.getId() );
                    ps.executeUpdate();
                }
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
            // All rows that refer to the kit, including the role links, are removed before the kit
            // row, so no role keeps pointing at the removed id.
            RoleDao.execute( con, "DELETE FROM bgsecure_kit_action WHERE kit_id=?", id );
            RoleDao.execute( con, "DELETE FROM bgsecure_kit_action_group WHERE kit_id=?", id );
            RoleDao.execute( con, "DELETE FROM bgsecure_role_kit WHERE kit_id=?", id );
            RoleDao.execute( con, "DELETE FROM bgsecure_kit WHERE id=?", id );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Empty: the caller keeps ownership of the connection.
     */
    @Override
    public void close()
    {
    }
}
