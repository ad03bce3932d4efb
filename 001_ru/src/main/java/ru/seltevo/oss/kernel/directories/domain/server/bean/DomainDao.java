/*
 * Maps domain table rows to Domain beans on top of AbstractIdDao. Saving writes the parent, title
 * and comment, inserting or updating according to the id. move rewrites the parent id of a set of
 * domains, one row at a time.
 */
package ru.seltevo.oss.kernel.directories.domain.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

/**
 * Домены (таблица domain).
 */
public class DomainDao
    extends AbstractIdDao<Domain>
{
    public DomainDao( Connection con )
    {
        super( con, 0, "domain" );
    }

    @Override
    protected Domain getFromRS( ResultSet rs )
        throws SQLException
    {
        Domain domain = new Domain();
        domain.setId( rs.getInt( "id" ) );
        domain.setParentId( rs.getInt( "parent_id" ) );
        domain.setTitle( rs.getString( "title" ) );
        domain.setComment( rs.getString( "comment" ) );
        return domain;
    }

    @Override
    protected void updateImpl( Domain domain )
        throws SQLException
    {
        // Id 0 or below means a new row, so the id decides between INSERT and UPDATE.
        boolean update = domain.getId() > 0;
        // Uses the INSERT ... SET form understood by MySQL. For an update this reads "UPDATE
        // domain SET parent_id=?, title=?, comment=? WHERE id=?".
        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET parent_id=?, title=?, comment=?" + (update ? " WHERE id=?" : "");
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, domain.getParentId() );
            ps.setString( 2, domain.getTitle() );
            ps.setString( 3, domain.getComment() );
            if( update )
            {
                // Parameter 4 exists only in the UPDATE text; binding it on insert would fail.
                ps.setInt( 4, domain.getId() );
            }
            ps.executeUpdate();
            if( !update )
            {
                // After an insert, the new id is written back into the bean, which is how
                // domainUpdate returns it.
                domain.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }

    public void move( int parentId, Set<Integer> ids )
        throws BGException
    {
        // One prepared statement is reused for every id.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET parent_id=? WHERE id=?" ) )
        {
            // An empty set runs no update, and an unknown id simply changes zero rows. No cycle
            // check happens here; DomainServiceImpl.domainMove does it first.
            for( int id : ids )
            {
                ps.setInt( 1, parentId );
                ps.setInt( 2, id );
                ps.executeUpdate();
            }
        }
        catch( SQLException e )
        {
            // Rows updated before the failing id have already been sent when the SQLException is
            // wrapped.
            throw new BGException( e );
        }
    }
}
