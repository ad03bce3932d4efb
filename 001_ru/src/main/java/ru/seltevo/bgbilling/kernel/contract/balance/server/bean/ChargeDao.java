/*
 * Reads, writes and deletes contract charges in contract_charge over a connection supplied by the
 * caller. It also fills SearchResult objects with charge lists and their totals. Both search
 * methods build a WHERE clause, fetch matching ids in select, and then load each row through get.
 * close does nothing, so try-with-resources leaves the connection open. No balance is recalculated
 * here.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.SearchResult;

/**
 * Расходы договоров (contract_charge). Баланс после изменения пересчитывает BalanceUtils.updateBalance.
 */
public class ChargeDao
    implements AutoCloseable
{
    /**
     * The caller's connection; every statement here runs on it.
     */
    private final Connection con;

    public ChargeDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Новый расход (id меньше 1, код записывается в объект) или изменение расхода.
     */
    public void update( Charge charge )
        throws BGException
    {
        // An id below 1 means insert. Both forms share one SET list, so indexes 1 to 6 match, and
        // only UPDATE gets parameter 7 for the id.
        boolean insert = charge.getId() < 1;
        String query = (insert ? "INSERT INTO" : "UPDATE") + " contract_charge SET cid=?, dt=?, pt=?, summa=?, comment=?, uid=?" + (insert ? "" : " WHERE id=?");
        // Generated keys are requested for both forms, so after an insert the new key can be read
        // from this statement.
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, charge.getContractId() );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( charge.getDate() ) );
            ps.setInt( 3, charge.getTypeId() );
            ps.setBigDecimal( 4, charge.getSum() );
            ps.setString( 5, Utils.maskNull( charge.getComment() ) );
            ps.setInt( 6, charge.getUserId() );
            if( !insert )
            {
                ps.setInt( 7, charge.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                // The key is stored in the bean, so passing the same object to update again runs
                // UPDATE.
                charge.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Returns null when no row has this id. Otherwise it fills every field from the row, so a NULL
     * column comes back as null or 0.
     */
    public Charge get( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM contract_charge WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( !rs.next() )
                {
                    return null;
                }
                Charge charge = new Charge();
                charge.setId( rs.getInt( "id" ) );
                charge.setContractId( rs.getInt( "cid" ) );
                charge.setDate( rs.getDate( "dt" ) );
                charge.setTypeId( rs.getInt( "pt" ) );
                charge.setSum( rs.getBigDecimal( "summa" ) );
                charge.setComment( rs.getString( "comment" ) );
                charge.setUserId( rs.getInt( "uid" ) );
                return charge;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * An id with no row is not an error; executeUpdate simply affects zero rows.
     */
    public void delete( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_charge WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Releases nothing: the connection belongs to the caller, and each statement is closed in the
     * method that opens it.
     */
    @Override
    public void close()
    {
    }

    /**
     * Расходы договоров contractIds за период результата (без периода - все), по дате; сумма - в результат.
     */
    public void searchChargeList( SearchResult<Charge> searchResult, List<Integer> contractIds )
        throws BGException
    {
        // An empty contract list gives an empty list and a zero sum without querying. Without a
        // period, all dates are taken. Charges of the same day come back in id order.
        searchResult.setList( contractIds.isEmpty() ? new ArrayList<>()
            : select( BalanceRows.where( contractIds, searchResult.getPeriod(), null ) + " ORDER BY dt, id", BalanceRows.params( searchResult.getPeriod() ) ) );
        // Total of the listed charges; for example, charges of 100 and 20 give 120.
        searchResult.setSum( BalanceRows.sum( searchResult.getList(), Charge::getSum ) );
    }

    /**
     * Последние count расходов договоров contractIds, от новых к старым.
     */
    public void searchLastChargeList( SearchResult<Charge> searchResult, List<Integer> contractIds, int count )
        throws BGException
    {
        // A negative count is clamped to 0, giving LIMIT 0 and an empty list. The period in
        // searchResult plays no part here.
        searchResult.setList( contractIds.isEmpty() ? new ArrayList<>()
            : select( "cid IN (" + Utils.toString( contractIds ) + ") ORDER BY dt DESC, id DESC LIMIT " + Math.max( count, 0 ) ) );
        searchResult.setSum( BalanceRows.sum( searchResult.getList(), Charge::getSum ) );
    }

    private List<Charge> select( String where, Object... params )
        throws BGException
    {
        List<Charge> result = new ArrayList<>();
        // Only ids are selected, and each is reloaded through get, so a list of n charges costs
        // n+1 queries.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM contract_charge WHERE " + where ) )
        {
            // Binds by position starting at 1, matching the order of ? that BalanceRows.where
            // produces.
            for( int i = 0; i < params.length; i++ )
            {
                ps.setObject( i + 1, params[i] );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    // get runs its own statement on the same connection while this ResultSet is
                    // still open.
                    result.add( get( rs.getInt( 1 ) ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }
}
