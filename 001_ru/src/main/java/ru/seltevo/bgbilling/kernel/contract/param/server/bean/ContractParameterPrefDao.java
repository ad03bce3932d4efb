/*
 * Reads and writes contract parameter definitions in contract_parameters_pref through
 * AbstractIdDao, which calls getFromRS to turn a row into a ContractParameterPref and updateImpl
 * to store one. A bean with an id above zero is updated in place; any other id inserts a row and
 * then takes the new key from the same connection. getContractParameterPrefList narrows the list
 * by code and always orders it by sort, then id.
 */
package ru.seltevo.bgbilling.kernel.contract.param.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;

/**
 * Параметры договора (contract_parameters_pref) в порядке их сортировки.
 */
public class ContractParameterPrefDao
    extends AbstractIdDao<ContractParameterPref>
{
    public ContractParameterPrefDao( Connection con )
    {
        super( con, 0, "contract_parameters_pref" );
    }

    @Override
    protected ContractParameterPref getFromRS( ResultSet rs )
        throws SQLException
    {
        ContractParameterPref result = new ContractParameterPref();
        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        // Type codes with no matching constant become TYPE_UNKNOWN instead of failing.
        result.setType( ContractParameterPrefType.getType( rs.getInt( "pt" ) ) );
        result.setFlags( rs.getInt( "flags" ) );
        return result;
    }

    @Override
    protected void updateImpl( ContractParameterPref b )
        throws SQLException
    {
        boolean update = b.getId() > 0;
        // Both statements use the SET form; for id 0 the text is INSERT INTO
        // contract_parameters_pref SET title=?, pt=?, flags=? with no fourth parameter bound.
        try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?, pt=?, flags=?" + (update ? " WHERE id=?" : "") ) )
        {
            ps.setString( 1, b.getTitle() );
            ps.setInt( 2, b.getType().getId() );
            ps.setInt( 3, b.getFlags() );
            if( update )
            {
                ps.setInt( 4, b.getId() );
            }
            ps.executeUpdate();
        }
        if( !update )
        {
            // lastInsertId is read right after the insert on the same connection, so the bean
            // comes back carrying its new code.
            b.setId( ServerUtils.lastInsertId( con ) );
        }
    }

    /**
     * Параметры с кодами из ids (null - все).
     */
    public List<ContractParameterPref> getContractParameterPrefList( Set<Integer> ids )
        throws BGException
    {
        if( ids == null )
        {
            return list( null, "sort, id" );
        }
        // An empty set returns an immutable empty list and sends no query.
        if( ids.isEmpty() )
        {
            return List.of();
        }
        return list( "id IN (" + Utils.toString( ids ) + ")", "sort, id" );
    }
}
