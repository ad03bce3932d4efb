/*
 * Keeps contract parameter definitions in contract_parameters_pref through AbstractIdDao and adds
 * the group membership table contract_parameter_group and the sort order. Reading maps id, title,
 * type and flags; saving inserts or updates by id. Deleting a parameter first removes its group
 * links, then the row. updateLink replaces a group's whole membership, and updateOrderPosition
 * rewrites sort from the list order that list() then follows.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractIdDao;

/**
 * Параметры договора (contract_parameters_pref) как справочник, их группы (contract_parameter_group) и порядок (sort).
 */
public class ContractParameterGroupAttrDao
    extends AbstractIdDao<ContractParameterGroupAttr>
    implements Directory<ContractParameterGroupAttr>
{
    public ContractParameterGroupAttrDao( Connection con )
    {
        // The table name goes to the base class, which exposes it as tableName for updateImpl.
        super( con, 0, "contract_parameters_pref" );
    }

    @Override
    protected ContractParameterGroupAttr getFromRS( ResultSet rs )
        throws SQLException
    {
        // The sort column is not read, so a listed item's order is carried only by its place in
        // the list.
        ContractParameterGroupAttr result = new ContractParameterGroupAttr();
        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setType( rs.getInt( "pt" ) );
        result.setFlags( rs.getInt( "flags" ) );
        return result;
    }

    @Override
    protected void updateImpl( ContractParameterGroupAttr attr )
        throws SQLException
    {
        // An id above 0 updates that row; 0 or below inserts a new one.
        boolean update = attr.getId() > 0;
        try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?, pt=?, flags=?" + (update ? " WHERE id=?" : "") ) )
        {
            ps.setString( 1, attr.getTitle() );
            ps.setInt( 2, attr.getType() );
            ps.setInt( 3, attr.getFlags() );
            if( update )
            {
                ps.setInt( 4, attr.getId() );
            }
            ps.executeUpdate();
        }
        if( !update )
        {
            // The new id is read from the connection after the statement is closed, so it depends
            // on this being the last insert on the same connection.
            attr.setId( ServerUtils.lastInsertId( con ) );
        }
    }

    @Override
    public ContractParameterGroupAttr get( String title )
        throws BGException
    {
        return get( "title=?", title );
    }

    @Override
    public List<ContractParameterGroupAttr> list()
        throws BGException
    {
        // Ordered by sort, with ties broken by id; for example, two parameters with sort 0 come in
        // id order.
        return list( null, "sort, id" );
    }

    /**
     * Параметр удаляется и из групп.
     */
    @Override
    public int delete( int id )
        throws BGException
    {
        // Group links are removed before the parameter row, so no group keeps the deleted id. The
        // returned value comes from the base delete of the parameter row.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_parameter_group WHERE pid=?" ) )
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

    /**
     * Параметры группы - ровно эти.
     */
    public void updateLink( int groupId, Set<Integer> parameterIds )
        throws BGException
    {
        // Delete, then insert: an empty set leaves the group with no parameters. These are
        // separate statements, so a failure midway leaves the group partly filled unless the
        // caller's transaction is rolled back.
        try
        {
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_parameter_group WHERE gid=?" ) )
            {
                ps.setInt( 1, groupId );
                ps.executeUpdate();
            }
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameter_group SET gid=?, pid=?" ) )
            {
                ps.setInt( 1, groupId );
                for( int pid : parameterIds )
                {
                    ps.setInt( 2, pid );
                    ps.executeUpdate();
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Порядок параметров - порядок списка.
     */
    public void updateOrderPosition( List<ContractParameterGroupAttr> list )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "UPDATE contract_parameters_pref SET sort=? WHERE id=?" ) )
        {
            // Positions start at 0; a list with ids 7, 3, 9 gets sort 0, 1, 2.
            int pos = 0;
            for( ContractParameterGroupAttr attr : list )
            {
                ps.setInt( 1, pos++ );
                ps.setInt( 2, attr.getId() );
                ps.executeUpdate();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
