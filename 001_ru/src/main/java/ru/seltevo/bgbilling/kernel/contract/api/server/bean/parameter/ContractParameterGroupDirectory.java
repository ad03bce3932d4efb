/*
 * Presents contract parameter groups as a directory. Ids and titles come from
 * ContractParameterGroupNameDao, and each group is filled with its parameters from
 * contract_parameter_group in the parameters' sort order, each loaded by
 * ContractParameterGroupAttrDao. Saving changes only the name. Deleting removes the group's
 * memberships first, then its name row.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;

/**
 * Группы параметров договора с их параметрами по порядку: названия - contract_parameter_group_name, состав - contract_parameter_group.
 */
public class ContractParameterGroupDirectory
    implements Directory<ContractParameterGroup>
{
    private final Connection con;
    /**
     * Both DAOs are built on the same connection as the membership queries here.
     */
    private final ContractParameterGroupNameDao nameDao;
    private final ContractParameterGroupAttrDao attrDao;

    public ContractParameterGroupDirectory( Connection con )
    {
        this.con = con;
        this.nameDao = new ContractParameterGroupNameDao( con );
        this.attrDao = new ContractParameterGroupAttrDao( con );
    }

    @Override
    public ContractParameterGroup get( int id )
        throws BGException
    {
        ContractParameterGroupName name = nameDao.get( id );
        // An unknown id gives null without a membership query.
        return name != null ? toGroup( name ) : null;
    }

    @Override
    public ContractParameterGroup get( String title )
        throws BGException
    {
        // Finds the name by exact title; no match gives null.
        ContractParameterGroupName name = nameDao.get( "title=?", title );
        return name != null ? toGroup( name ) : null;
    }

    @Override
    public List<ContractParameterGroup> list()
        throws BGException
    {
        List<ContractParameterGroup> result = new ArrayList<>();
        nameDao.reset();
        for( ContractParameterGroupName name : nameDao.list() )
        {
            // Each group costs one membership query plus one attribute lookup per parameter.
            result.add( toGroup( name ) );
        }
        return result;
    }

    private ContractParameterGroup toGroup( ContractParameterGroupName name )
        throws BGException
    {
        ContractParameterGroup group = new ContractParameterGroup();
        group.setId( name.getId() );
        group.setTitle( name.getTitle() );
        // The inner join drops links to parameter ids missing from contract_parameters_pref. The
        // order (sort, then id) matches attrDao.list().
        try( PreparedStatement ps = con.prepareStatement( "SELECT p.id FROM contract_parameter_group AS g INNER JOIN contract_parameters_pref AS p ON p.id=g.pid WHERE g.gid=? ORDER BY p.sort, p.id" ) )
        {
            ps.setInt( 1, name.getId() );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    // Each parameter is loaded again by id, so a group of n parameters makes n
                    // more queries.
                    ContractParameterGroupAttr attr = attrDao.get( rs.getInt( 1 ) );
                    group.getAttributeList().add( attr );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return group;
    }

    /**
     * Меняется название группы; состав - через ContractParameterGroupAttrDao.updateLink.
     */
    @Override
    public void update( ContractParameterGroup group )
        throws BGException
    {
        // The name's id after nameDao.update is copied back to the group, so a caller sees the id
        // of the stored name row.
        ContractParameterGroupName name = new ContractParameterGroupName( group.getId(), group.getTitle() );
        nameDao.update( name );
        group.setId( name.getId() );
    }

    @Override
    public int delete( int id )
        throws BGException
    {
        // Memberships go before the name row; the returned value is nameDao's result for that row.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_parameter_group WHERE gid=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return nameDao.delete( id );
    }
}
