/*
 * Builds WHERE text and matching parameters for selects over the contract, date and type columns,
 * and totals BigDecimal amounts of a list. where and params must get the same period, so the ?
 * placeholders line up with the values in from-then-to order.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Условия выборки платежей и расходов (cid, dt, pt) и итог по суммам.
 */
class BalanceRows
{
    static String where( Collection<Integer> contractIds, Period period, Set<Integer> typeIds )
    {
        // Contract ids go into the SQL text rather than into bound parameters; ChargeDao skips the
        // query when its list is empty.
        StringBuilder where = new StringBuilder( "cid IN (" ).append( Utils.toString( contractIds ) ).append( ")" );
        if( period != null && period.getDateFrom() != null )
        {
            where.append( " AND dt>=?" );
        }
        if( period != null && period.getDateTo() != null )
        {
            where.append( " AND dt<=?" );
        }
        // A null typeIds means no type filter. An empty set appends AND 0, which matches no row:
        // an empty set returns nothing, while null returns every type.
        if( typeIds != null )
        {
            where.append( typeIds.isEmpty() ? " AND 0" : " AND pt IN (" + Utils.toString( typeIds ) + ")" );
        }
        return where.toString();
    }

    static Object[] params( Period period )
    {
        List<Object> params = new ArrayList<>();
        if( period != null && period.getDateFrom() != null )
        {
            // Added in the same order in which where appends dt>= and dt<=. With only an end date,
            // the array holds a single value, bound to the first ?.
            params.add( TimeUtils.convertDateToSqlDate( period.getDateFrom() ) );
        }
        if( period != null && period.getDateTo() != null )
        {
            params.add( TimeUtils.convertDateToSqlDate( period.getDateTo() ) );
        }
        return params.toArray();
    }

    static <T> BigDecimal sum( List<T> list, Function<T, BigDecimal> sum )
    {
        // Starting from zero makes an empty list sum to 0. A null amount for any item makes add
        // throw NullPointerException.
        BigDecimal result = BigDecimal.ZERO;
        for( T item : list )
        {
            result = result.add( sum.apply( item ) );
        }
        return result;
    }
}
