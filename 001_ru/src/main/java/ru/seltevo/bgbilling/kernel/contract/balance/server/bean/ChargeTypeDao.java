/*
 * Provides read-only access to charge types. The base DAO turns each row into a ChargeType through
 * getFromRS, any save is refused, and getTypeMapByIds builds a map keyed by id, either for a given
 * id list or for the whole table.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;

/**
 * Типы расходов (contract_charge_types: id, title).
 */
public class ChargeTypeDao
    extends AbstractIdDao<ChargeType>
{
    public ChargeTypeDao( Connection con )
    {
        super( con, 0, "contract_charge_types" );
    }

    @Override
    protected ChargeType getFromRS( ResultSet rs )
        throws SQLException
    {
        // Only id and title are read into the bean, so any other column of the table is ignored
        // here.
        ChargeType type = new ChargeType();
        type.setId( rs.getInt( "id" ) );
        type.setTitle( rs.getString( "title" ) );
        return type;
    }

    @Override
    protected void updateImpl( ChargeType type )
        throws BGException
    {
        // Every save through the inherited update path ends here, so charge types can only be read
        // through this class.
        throw new BGException( "Изменение справочника здесь не поддерживается" );
    }

    /**
     * Типы с кодами ids по коду; ids null - все типы.
     */
    public Map<Integer, ChargeType> getTypeMapByIds( List<Integer> ids )
        throws BGException
    {
        Map<Integer, ChargeType> result = new HashMap<>();
        // An empty list returns an empty map before any query is built, so no "id IN ()" condition
        // reaches the database; null instead skips the id condition.
        if( ids != null && ids.isEmpty() )
        {
            return result;
        }
        for( ChargeType type : list( ids != null ? "id IN (" + Utils.toString( ids ) + ")" : null, null ) )
        {
            // Rows are keyed by their own id, so ids that are not in the table are simply absent
            // from the map.
            result.put( type.getId(), type );
        }
        return result;
    }
}
