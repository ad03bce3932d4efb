/*
 * Reads and writes contract parameter group names through the AbstractIdDao base and keeps the
 * full list, ordered by title, in a per-instance cache. Every save through updateImpl clears that
 * cache, so the next list() call reads the table again.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractIdDao;

/**
 * Названия групп параметров договора (contract_parameter_group_name); список запоминается до reset().
 */
public class ContractParameterGroupNameDao
    extends AbstractIdDao<ContractParameterGroupName>
{
    /**
     * Cache for list(); null means not loaded. It is per DAO instance and unsynchronized, and
     * callers get this same list object, so they must not modify it.
     */
    private List<ContractParameterGroupName> list;

    public ContractParameterGroupNameDao( Connection con )
    {
        super( con, 0, "contract_parameter_group_name" );
    }

    @Override
    protected ContractParameterGroupName getFromRS( ResultSet rs )
        throws SQLException
    {
        return new ContractParameterGroupName( rs.getInt( "id" ), rs.getString( "title" ) );
    }

    @Override
    protected void updateImpl( ContractParameterGroupName group )
        throws SQLException
    {
        // An id above 0 selects UPDATE, and the id is then bound as parameter 2; otherwise a row
        // is inserted and its generated id is taken from the connection.
        boolean update = group.getId() > 0;
        try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?" + (update ? " WHERE id=?" : "") ) )
        {
            ps.setString( 1, group.getTitle() );
            if( update )
            {
                ps.setInt( 2, group.getId() );
            }
            ps.executeUpdate();
        }
        if( !update )
        {
            group.setId( ServerUtils.lastInsertId( con ) );
        }
        // Clears the cache after every write, so a renamed or new group shows up on the next
        // list().
        reset();
    }

    public List<ContractParameterGroupName> list()
        throws BGException
    {
        if( list == null )
        {
            // No filter, ordered by title; loaded once until reset() runs.
            list = list( null, "title" );
        }
        return list;
    }

    public void reset()
    {
        list = null;
    }
}
