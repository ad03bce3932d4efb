/*
 * Web service implementation that lists the services of the module named npay as id and title
 * pairs, sorted by title.
 */
package ru.seltevo.bgbilling.modules.tv.server.service;

import jakarta.jws.WebService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.modules.tv.common.service.TvService;
import ru.seltevo.common.model.IdTitle;

@WebService( endpointInterface = "ru.seltevo.bgbilling.modules.tv.common.service.TvService" )
public class TvServiceImpl
    extends AbstractService
    implements TvService
{
    @Override
    public List<IdTitle> npayServiceList()
        throws BGException
    {
        List<IdTitle> result = new ArrayList<>();
        // The connection comes from the base service, and only the statement and the result set
        // are closed here. The join keeps only services whose module row has the name npay.
        try( PreparedStatement ps = getConnection().prepareStatement( "SELECT s.id, s.title FROM service AS s INNER JOIN module AS m ON m.id=s.mid WHERE m.name='npay' ORDER BY s.title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.add( new IdTitle( rs.getInt( 1 ), rs.getString( 2 ) ) );
            }
        }
        catch( SQLException e )
        {
            // SQL errors reach the caller as BGException, with the SQLException as the cause.
            throw new BGException( e );
        }
        return result;
    }
}
