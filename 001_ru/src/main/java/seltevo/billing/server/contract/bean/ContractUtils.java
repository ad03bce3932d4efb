package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

/**
 * Служебные запросы по договорам.
 */
public class ContractUtils
{
    /**
     * Коды договоров через запятую для запроса: договор, а при members &gt; 0 - и его зависимые
     * субдоговоры; null - договор не задан.
     */
    public static String getCidsStringForQuery( int contractId, int members, Connection con )
        throws BGException
    {
        if( contractId <= 0 )
        {
            return null;
        }
        List<Integer> ids = new ArrayList<>();
        ids.add( contractId );
        if( members > 0 )
        {
            try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM contract WHERE scid=? AND sub_mode=0" ) )
            {
                ps.setInt( 1, contractId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        ids.add( rs.getInt( 1 ) );
                    }
                }
            }
            catch( SQLException e )
            {
                throw new BGException( e );
            }
        }
        return Utils.toString( ids );
    }
}
