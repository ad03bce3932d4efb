package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Меню личного кабинета договоров (contract_web_menu: договор - меню).
 */
public class WebMenuDao
    implements AutoCloseable
{
    private final Connection con;

    public WebMenuDao( Connection con )
    {
        this.con = con;
    }

    public void setWebMenuIdForContract( int webMenuId, int contractId )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "REPLACE INTO contract_web_menu SET cid=?, menu_id=?" ) )
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, webMenuId );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public void close()
    {
    }
}
