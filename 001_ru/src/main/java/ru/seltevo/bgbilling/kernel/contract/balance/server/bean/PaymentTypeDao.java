/*
 * Provides read-only access to payment types. Rows become PaymentType beans through getFromRS,
 * saves are refused, and getTypeMapByIds returns an id-keyed map for a given id list or, with
 * null, for every type.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;

/**
 * Типы платежей (contract_payment_types: id, title).
 */
public class PaymentTypeDao
    extends AbstractIdDao<PaymentType>
{
    public PaymentTypeDao( Connection con )
    {
        super( con, 0, "contract_payment_types" );
    }

    @Override
    protected PaymentType getFromRS( ResultSet rs )
        throws SQLException
    {
        // Only id and title are read into the bean, so any other column of the table is ignored
        // here.
        PaymentType type = new PaymentType();
        type.setId( rs.getInt( "id" ) );
        type.setTitle( rs.getString( "title" ) );
        return type;
    }

    @Override
    protected void updateImpl( PaymentType type )
        throws BGException
    {
        // Any save attempt ends in this exception, so payment types can only be read through this
        // class.
        throw new BGException( "Изменение справочника здесь не поддерживается" );
    }

    /**
     * Типы с кодами ids по коду; ids null - все типы.
     */
    public Map<Integer, PaymentType> getTypeMapByIds( List<Integer> ids )
        throws BGException
    {
        Map<Integer, PaymentType> result = new HashMap<>();
        // An empty list returns an empty map without a query, so no "id IN ()" is built; null
        // instead means no id condition at all.
        if( ids != null && ids.isEmpty() )
        {
            return result;
        }
        for( PaymentType type : list( ids != null ? "id IN (" + Utils.toString( ids ) + ")" : null, null ) )
        {
            // Each returned row is keyed by its own id, so requested ids missing from the table
            // produce no entry.
            result.put( type.getId(), type );
        }
        return result;
    }
}
