package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.common.model.SearchResult;

/**
 * Расходы договоров (contract_charge: id, cid, dt, pt - тип, summa, comment).
 */
public class ChargeDao
    extends AbstractIdDao<Charge>
{
    public ChargeDao( Connection con )
    {
        super( con, 0, "contract_charge" );
    }

    @Override
    protected Charge getFromRS( ResultSet rs )
        throws SQLException
    {
        Charge charge = new Charge();
        charge.setId( rs.getInt( "id" ) );
        charge.setContractId( rs.getInt( "cid" ) );
        charge.setDate( rs.getDate( "dt" ) );
        charge.setSum( rs.getBigDecimal( "summa" ) );
        charge.setTypeId( rs.getInt( "pt" ) );
        charge.setComment( rs.getString( "comment" ) );
        return charge;
    }

    @Override
    protected void updateImpl( Charge charge )
        throws SQLException
    {
        boolean update = charge.getId() > 0;
        try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET cid=?, dt=?, summa=?, pt=?, comment=?" + (update ? " WHERE id=?" : "") ) )
        {
            ps.setInt( 1, charge.getContractId() );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( charge.getDate() ) );
            ps.setBigDecimal( 3, charge.getSum() );
            ps.setInt( 4, charge.getTypeId() );
            ps.setString( 5, Utils.maskNull( charge.getComment() ) );
            if( update )
            {
                ps.setInt( 6, charge.getId() );
            }
            ps.executeUpdate();
        }
        if( !update )
        {
            charge.setId( ServerUtils.lastInsertId( con ) );
        }
    }

    /**
     * Расходы договоров contractIds за период результата (без периода - все), по дате; сумма - в результат.
     */
    public void searchChargeList( SearchResult<Charge> searchResult, List<Integer> contractIds )
        throws BGException
    {
        searchResult.setList( contractIds.isEmpty() ? new ArrayList<>()
            : list( BalanceRows.where( contractIds, searchResult.getPeriod(), null ), "dt, id", BalanceRows.params( searchResult.getPeriod() ) ) );
        searchResult.setSum( BalanceRows.sum( searchResult.getList(), Charge::getSum ) );
    }

    /**
     * Последние count расходов договоров contractIds, от новых к старым.
     */
    public void searchLastChargeList( SearchResult<Charge> searchResult, List<Integer> contractIds, int count )
        throws BGException
    {
        searchResult.setList( contractIds.isEmpty() ? new ArrayList<>()
            : list( "cid IN (" + Utils.toString( contractIds ) + ")", "dt DESC, id DESC LIMIT " + Math.max( count, 0 ) ) );
        searchResult.setSum( BalanceRows.sum( searchResult.getList(), Charge::getSum ) );
    }
}
