/*
 * Publishes a web service for managing reserve types directly in the reserve type table: listing
 * them, inserting or updating one, and deleting one by id. Each method prepares its statement on
 * the service's connection inside try-with-resources. Any SQLException is wrapped in a
 * BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import jakarta.jws.WebService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * endpointInterface makes the published operations and their signatures those of the
 * ReserveService interface.
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService" )
public class ReserveServiceImpl
    extends AbstractService
    implements ReserveService
{
    @Override
    public List<ReserveType> reserveTypeList( boolean onlyUsed )
        throws BGException
    {
        List<ReserveType> result = new ArrayList<>();
        // With onlyUsed true only rows with used=1 are returned; either way the list is sorted by
        // title.
        try( PreparedStatement ps = getConnection().prepareStatement( "SELECT id, title, used FROM contract_reserve_type" + (onlyUsed ? " WHERE used=1" : "") + " ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                ReserveType type = new ReserveType();
                // Columns are read by position, so their order must match the SELECT list: id,
                // title, used.
                type.setId( rs.getInt( 1 ) );
                type.setTitle( rs.getString( 2 ) );
                type.setUsed( rs.getBoolean( 3 ) );
                result.add( type );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    @Override
    public int reserveTypeUpdate( ReserveType reserveType )
        throws BGException
    {
        // An id above zero updates that row; zero or a negative id inserts a new one.
        boolean update = reserveType.getId() > 0;
        // Generated keys are requested so that the new id can be read back from this same
        // statement after an insert.
        try( PreparedStatement ps = getConnection().prepareStatement( (update ? "UPDATE" : "INSERT INTO") + " contract_reserve_type SET title=?, used=?" + (update ? " WHERE id=?" : ""),
            Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, reserveType.getTitle() );
            ps.setBoolean( 2, reserveType.isUsed() );
            if( update )
            {
                ps.setInt( 3, reserveType.getId() );
            }
            ps.executeUpdate();
            // The id is returned rather than set on the passed bean, so after an insert the caller
            // must take the new id from the return value.
            return update ? reserveType.getId() : ServerUtils.lastInsertId( ps );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public void reserveTypeDelete( int id )
        throws BGException
    {
        try( PreparedStatement ps = getConnection().prepareStatement( "DELETE FROM contract_reserve_type WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            // The affected row count is ignored, so deleting an id that does not exist finishes
            // without an error.
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
