/*
 * Data access for cabinet menus over a connection it is given. It lists every menu sorted by title
 * and binds a menu to a contract. close does nothing, so the connection stays open and belongs to
 * the caller. Every SQLException is wrapped in a BGException.
 */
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
        // MySQL REPLACE ... SET deletes any row that clashes on a unique or primary key and
        // inserts the new one, so a repeated call overwrites instead of failing on the duplicate.
        try( PreparedStatement ps = con.prepareStatement( "REPLACE INTO contract_web_menu SET cid=?, menu_id=?" ) )
        {
            // Parameters are bound in the order cid then menu_id, the reverse of the method's
            // argument order.
            ps.setInt( 1, contractId );
            ps.setInt( 2, webMenuId );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Empty on purpose: try-with-resources around the DAO leaves the connection open for its
     * owner.
     */
    @Override
    public void close()
    {
    }

    /**
     * Меню личного кабинета (web_menu) по названию.
     */
    public java.util.List<ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenu> list()
        throws BGException
    {
        java.util.List<ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenu> result = new java.util.ArrayList<>();
        // Rows come back ordered by title, and an empty table gives an empty list rather than
        // null.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM web_menu ORDER BY title" ); java.sql.ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.add( new ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenu( rs.getInt( 1 ), rs.getString( 2 ) ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }
}
