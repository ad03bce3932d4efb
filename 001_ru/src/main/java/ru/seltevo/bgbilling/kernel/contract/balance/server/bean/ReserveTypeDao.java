/*
 * Provides read-only access to reserve types. Rows become ReserveType beans with id and title
 * only, saves are refused, and getTypeMapByIds returns an id-keyed map for the given ids or, with
 * null, for all types.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;

/**
 * Типы резервов (contract_reserve_type: id, title).
 */
public class ReserveTypeDao
    extends AbstractIdDao<ReserveType>
{
    public ReserveTypeDao( Connection con )
    {
        super( con, 0, "contract_reserve_type" );
    }

    @Override
    protected ReserveType getFromRS( ResultSet rs )
        throws SQLException
    {
        // The used flag is not read here, unlike in ReserveServiceImpl, so beans from this DAO
        // keep the flag's default value.
        ReserveType type = new ReserveType();
        type.setId( rs.getInt( "id" ) );
        type.setTitle( rs.getString( "title" ) );
        return type;
    }

    @Override
    protected void updateImpl( ReserveType type )
        throws BGException
    {
        // Any save attempt through this DAO fails; reserve types are written only through
        // ReserveServiceImpl.
        throw new BGException( "Изменение справочника здесь не поддерживается" );
    }

    /**
     * Типы с кодами ids по коду; ids null - все типы.
     */
    public Map<Integer, ReserveType> getTypeMapByIds( List<Integer> ids )
        throws BGException
    {
        Map<Integer, ReserveType> result = new HashMap<>();
        // An empty list returns an empty map without a query, so no "id IN ()" is built; null
        // instead means no id condition.
        if( ids != null && ids.isEmpty() )
        {
            return result;
        }
        for( ReserveType type : list( ids != null ? "id IN (" + Utils.toString( ids ) + ")" : null, null ) )
        {
            // Each returned row is keyed by its own id, so requested ids missing from the table
            // produce no entry.
            result.put( type.getId(), type );
        }
        return result;
    }
}
