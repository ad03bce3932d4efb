/*
 * Reads and writes action groups and the actions listed under each group, using a connection
 * supplied by the caller. getList loads the groups first and then attaches action rows by group
 * id. update writes the group row, then replaces all of its action rows. delete removes the rows
 * that point at a group before removing the group itself. Statement execution and generated-key
 * reading go through static helpers in RoleDao. close does nothing, so the caller stays
 * responsible for the connection.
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
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;

/**
 * Группы действий (bgsecure_action_group) и их действия (bgsecure_action_group_action).
 */
public class BGSActionGroupDao
    implements AutoCloseable
{
    private final Connection con;

    public BGSActionGroupDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Все группы с их действиями, по названию.
     */
    public List<BGSActionGroup> getList()
        throws BGException
    {
        // A LinkedHashMap keeps the title order from the first query and gives lookup by id for
        // the second pass.
        Map<Integer, BGSActionGroup> groups = new LinkedHashMap<>();
        try( Statement st = con.createStatement() )
        {
            try( ResultSet rs = st.executeQuery( "SELECT id, title FROM bgsecure_action_group ORDER BY title" ) )
            {
                while( rs.next() )
                {
                    BGSActionGroup group = new BGSActionGroup();
                    group.setId( rs.getInt( 1 ) );
                    group.setTitle( rs.getString( 2 ) );
                    groups.put( group.getId(), group );
                }
            }
            try( ResultSet rs = st.executeQuery( "SELECT group_id, mid, action_id FROM bgsecure_action_group_action" ) )
            {
                while( rs.next() )
                {
                    // Action rows whose group_id has no group row find null here and are dropped.
                    BGSActionGroup group = groups.get( rs.getInt( 1 ) );
                    if( group != null )
                    {
                        group.getActions().add( new BGSAction( rs.getString( 2 ), rs.getInt( 3 ) ) );
                    }
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return new ArrayList<>( groups.values() );
    }

    /**
     * Новая (id=0) или изменённая группа вместе с её действиями.
     */
    public void update( BGSActionGroup group )
        throws BGException
    {
        try
        {
            // Any id of zero or below counts as new. For example, id 0 is inserted and takes the
            // generated key, while id 7 updates row 7.
            if( group.getId() <= 0 )
            {
                try( PreparedStatement ps = con.prepareStatement( "INSERT INTO bgsecure_action_group SET title=?", Statement.RETURN_GENERATED_KEYS ) )
                {
                    ps.setString( 1, group.getTitle() );
                    ps.executeUpdate();
                    // The new id is written back into the group before the action rows below are
                    // saved, so those rows carry it.
                    group.setId( RoleDao.generatedId( ps ) );
                }
            }
            else
            {
                try( PreparedStatement ps = con.prepareStatement( "UPDATE bgsecure_action_group SET title=? WHERE id=?" ) )
                {
                    ps.setString( 1, group.getTitle() );
                    ps.setInt( 2, group.getId() );
                    ps.executeUpdate();
                }
            }
            // Old action rows are deleted first, so any action missing from getActions()
            // disappears from the table. An empty list leaves the group with no actions.
            RoleDao.execute( con, "DELETE FROM bgsecure_action_group_action WHERE group_id=?", group.getId() );
            // INSERT IGNORE makes the database skip a row it rejects, such as a duplicate key,
            // instead of failing the whole save.
            try( PreparedStatement ps = con.prepareStatement( "INSERT IGNORE INTO bgsecure_action_group_action SET group_id=?, mid=?, action_id=?" ) )
            {
                for( BGSAction action : group.getActions() )
                {
                    ps.setInt( 1, group.getId() );
                    ps.setString( 2, action.mid );
                    ps.setInt( 3, action.actionID );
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
            // Rows that refer to the group, its actions and its kit links, go before the group
            // row, so no link keeps pointing at the removed id. For an unknown id, each DELETE
            // simply affects zero rows.
            RoleDao.execute( con, "DELETE FROM bgsecure_action_group_action WHERE group_id=?", id );
            RoleDao.execute( con, "DELETE FROM bgsecure_kit_action_group WHERE group_id=?", id );
            RoleDao.execute( con, "DELETE FROM bgsecure_action_group WHERE id=?", id );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Empty on purpose: the connection belongs to the caller and stays open.
     */
    @Override
    public void close()
    {
    }
}
