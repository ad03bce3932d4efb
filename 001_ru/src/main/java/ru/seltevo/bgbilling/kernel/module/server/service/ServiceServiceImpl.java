package ru.seltevo.bgbilling.kernel.module.server.service;

import jakarta.jws.WebService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ServiceService;

/**
 * Услуги модулей (таблица service).
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.module.common.service.ServiceService" )
public class ServiceServiceImpl
    extends AbstractService
    implements ServiceService
{
    @Override
    public List<Service> serviceList( int moduleId )
        throws BGException
    {
        List<Service> result = new ArrayList<>();
        try( PreparedStatement ps = getConnection().prepareStatement( "SELECT id, mid, title, unit, isusing, config FROM service WHERE mid=? OR ?=0 ORDER BY title" ) )
        {
            ps.setInt( 1, moduleId );
            ps.setInt( 2, moduleId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    Service service = new Service();
                    service.setId( rs.getInt( 1 ) );
                    service.setModuleId( rs.getInt( 2 ) );
                    service.setTitle( rs.getString( 3 ) );
                    service.setUnit( rs.getInt( 4 ) );
                    service.setUsing( rs.getInt( 5 ) > 0 );
                    service.setConfig( rs.getString( 6 ) );
                    result.add( service );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    @Override
    public int serviceUpdate( Service service )
        throws BGException
    {
        boolean isNew = service.getId() <= 0;
        try( PreparedStatement ps = getConnection().prepareStatement( (isNew ? "INSERT INTO service SET " : "UPDATE service SET ")
                                                                      + "mid=?, title=?, unit=?, isusing=?, config=?" + (isNew ? "" : " WHERE id=?"),
                                                                      Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, service.getModuleId() );
            ps.setString( 2, service.getTitle() );
            ps.setInt( 3, service.getUnit() );
            ps.setInt( 4, service.isUsing() ? 1 : 0 );
            ps.setString( 5, service.getConfig() );
            if( !isNew )
            {
                ps.setInt( 6, service.getId() );
            }
            ps.executeUpdate();
            if( isNew )
            {
                try( ResultSet rs = ps.getGeneratedKeys() )
                {
                    rs.next();
                    service.setId( rs.getInt( 1 ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return service.getId();
    }

    @Override
    public void serviceDelete( int id )
        throws BGException
    {
        try( PreparedStatement ps = getConnection().prepareStatement( "DELETE FROM service WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
