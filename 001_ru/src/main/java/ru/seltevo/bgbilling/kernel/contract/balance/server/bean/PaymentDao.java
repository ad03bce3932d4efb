/*
 * Stores and reads contract payments. getFromRS maps a row to a Payment, updateImpl inserts or
 * updates one, and the search methods fill a SearchResult with a list and its total. The variants
 * that take a contract id and a members flag expand them into a list of contract ids through
 * ContractUtils and then call the list-based versions. Those versions return an empty list for an
 * empty contract list before querying. The WHERE clause and its parameters both come from
 * BalanceRows, so the placeholders and their values stay in step.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

import seltevo.billing.server.contract.bean.ContractUtils;

/**
 * Платежи договоров (contract_payment: id, cid, dt, pt - тип, summa, comment).
 */
public class PaymentDao
    extends AbstractIdDao<Payment>
{
    public PaymentDao( Connection con )
    {
        super( con, 0, "contract_payment" );
    }

    @Override
    protected Payment getFromRS( ResultSet rs )
        throws SQLException
    {
        Payment payment = new Payment();
        payment.setId( rs.getInt( "id" ) );
        payment.setContractId( rs.getInt( "cid" ) );
        payment.setDate( rs.getDate( "dt" ) );
        payment.setSum( rs.getBigDecimal( "summa" ) );
        payment.setTypeId( rs.getInt( "pt" ) );
        payment.setComment( rs.getString( "comment" ) );
        return payment;
    }

    @Override
    protected void updateImpl( Payment payment )
        throws SQLException
    {
        // An id above zero means the row already exists and is updated; zero or a negative id
        // inserts a new row.
        boolean update = payment.getId() > 0;
        // Both statements use the MySQL "SET col=?" form, so parameters 1 to 6 are the same for
        // insert and update; only an update adds the WHERE clause and a seventh parameter.
        try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET cid=?, dt=?, summa=?, pt=?, comment=?, uid=?" + (update ? " WHERE id=?" : "") ) )
        {
            ps.setInt( 1, payment.getContractId() );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( payment.getDate() ) );
            ps.setBigDecimal( 3, payment.getSum() );
            ps.setInt( 4, payment.getTypeId() );
            ps.setString( 5, Utils.maskNull( payment.getComment() ) );
            // The user id is written with the row, but getFromRS does not read it back.
            ps.setInt( 6, payment.getUserId() );
            if( update )
            {
                ps.setInt( 7, payment.getId() );
            }
            // This must run before lastInsertId below, because the generated key belongs to the
            // last insert on this connection.
            ps.executeUpdate();
        }
        if( !update )
        {
            // The new key is stored on the passed object, so after an insert the caller's Payment
            // carries its database id.
            payment.setId( ServerUtils.lastInsertId( con ) );
        }
    }

    /**
     * Платежи договоров contractIds за период результата (без периода - все), по дате; сумма - в результат.
     */
    public void searchPaymentList( SearchResult<Payment> searchResult, List<Integer> contractIds )
        throws BGException
    {
        // The period is taken from the search result itself, and no type filter is applied
        // (typeIds null).
        searchResult.setList( getPaymentList( contractIds, searchResult.getPeriod(), null ) );
        // The total is computed over the list that was just set, so it always matches the rows
        // returned.
        searchResult.setSum( BalanceRows.sum( searchResult.getList(), Payment::getSum ) );
    }

    /**
     * Платежи договора (members > 0 - с зависимыми субдоговорами) за период результата.
     */
    public void searchPaymentList( SearchResult<Payment> searchResult, int contractId, int members )
        throws BGException
    {
        // The contract ids come back from ContractUtils as a comma-separated string and are parsed
        // into integers for the list-based overload.
        searchPaymentList( searchResult, Utils.toIntegerList( ContractUtils.getCidsStringForQuery( contractId, members, con ) ) );
    }

    /**
     * Последние count платежей договоров contractIds, от новых к старым.
     */
    public void searchLastPaymentList( SearchResult<Payment> searchResult, List<Integer> contractIds, int count )
        throws BGException
    {
        // An empty contract list gives an empty result without a query, avoiding an invalid "cid
        // IN ()".
        searchResult.setList( contractIds.isEmpty() ? new ArrayList<>()
            : list( "cid IN (" + Utils.toString( contractIds ) + ")", "dt DESC, id DESC LIMIT " + Math.max( count, 0 ) ) );
        searchResult.setSum( BalanceRows.sum( searchResult.getList(), Payment::getSum ) );
    }

    public void searchLastPaymentList( SearchResult<Payment> searchResult, int contractId, int members, int count )
        throws BGException
    {
        searchLastPaymentList( searchResult, Utils.toIntegerList( ContractUtils.getCidsStringForQuery( contractId, members, con ) ), count );
    }

    /**
     * Платежи договоров за период (границы включительно, null - открыта), типов typeIds (null - всех).
     */
    public List<Payment> getPaymentList( List<Integer> contractIds, Period period, Set<Integer> typeIds )
        throws BGException
    {
        // contractIds must not be null, since isEmpty is called on it directly. An empty list
        // returns at once without a query.
        if( contractIds.isEmpty() )
        {
            return new ArrayList<>();
        }
        // The result is ordered from oldest to newest; id breaks ties between payments made on the
        // same date.
        return list( BalanceRows.where( contractIds, period, typeIds ), "dt, id", BalanceRows.params( period ) );
    }
}
