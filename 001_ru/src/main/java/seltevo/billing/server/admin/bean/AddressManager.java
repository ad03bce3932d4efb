/*
 * Reads a contract's address parameter from contract_parameter_type_2 and builds an AddressStruct
 * through AddressUtils on the same connection. The connection belongs to the caller and is not
 * closed here.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

/**
 * Адресные параметры договоров (contract_parameter_type_2).
 */
public class AddressManager
{
    private static final Logger logger = LogManager.getLogger();

    private final Connection con;

    public AddressManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Адрес параметра pid договора cid или null, если он не задан.
     */
    public AddressStruct getAddress( int cid, int pid )
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT hid, flat, room, pod, floor, comment FROM contract_parameter_type_2 WHERE cid=? AND pid=?" ) )
        {
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Only the first matching row for the (cid, pid) pair is used.
                if( rs.next() )
                {
                    // The columns are passed in query order: hid, flat, room, pod, floor, comment.
                    return AddressUtils.getAddressStruct( con, rs.getInt( 1 ), rs.getString( 2 ), rs.getString( 3 ), rs.getInt( 4 ), rs.getInt( 5 ), rs.getString( 6 ) );
                }
            }
        }
        catch( SQLException | BGException e )
        {
            // Errors are logged and swallowed, so the caller gets null just as for a parameter
            // that is not set.
            logger.error( e.getMessage(), e );
        }
        return null;
    }
}
