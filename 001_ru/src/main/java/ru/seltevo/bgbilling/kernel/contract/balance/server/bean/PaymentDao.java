package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractIdDao;

/**
 * Платежи договоров (contract_payment: id, cid, dt, summa).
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
        return payment;
    }

    @Override
    protected void updateImpl( Payment payment )
        throws SQLException
    {
        boolean update = payment.getId() > 0;
        try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET cid=?, dt=?, summa=?" + (update ? " WHERE id=?" : "") ) )
        {
            ps.setInt( 1, payment.getContractId() );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( payment.getDate() ) );
            ps.setBigDecimal( 3, payment.getSum() );
            if( update )
            {
                ps.setInt( 4, payment.getId() );
            }
            ps.executeUpdate();
        }
        if( !update )
        {
            payment.setId( ServerUtils.lastInsertId( con ) );
        }
    }
}
