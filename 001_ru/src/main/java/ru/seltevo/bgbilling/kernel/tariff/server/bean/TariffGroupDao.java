/*
 * Reads tariff groups from tariff_group together with the plans bound to each group in
 * tariff_group_tariff. One private list(id) does all the work: an id above 0 filters to one row,
 * otherwise all groups come back sorted by title. For each group row a second statement, prepared
 * once, fetches its plans. The DAO only borrows the connection, and close does nothing.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;

/**
 * Группы тарифов (tariff_group) и их планы (tariff_group_tariff).
 */
public class TariffGroupDao
    implements AutoCloseable
{
    private final Connection con;

    public TariffGroupDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Returns the first row of list(id), or null when no group matches; since an id of 0 or less
     * removes the filter, such an id yields the first group by title.
     */
    public TariffGroup get( int id )
        throws BGException
    {
        for( TariffGroup group : list( id ) )
        {
            return group;
        }
        return null;
    }

    public List<TariffGroup> list()
        throws BGException
    {
        return list( 0 );
    }

    private List<TariffGroup> list( int id )
        throws BGException
    {
        List<TariffGroup> result = new ArrayList<>();
        String query = "SELECT * FROM tariff_group" + (id > 0 ? " WHERE id=?" : "") + " ORDER BY title";
        try( PreparedStatement ps = con.prepareStatement( query );
             PreparedStatement plans = con.prepareStatement( "SELECT tpid, date1, date2 FROM tariff_group_tariff WHERE tgid=?" ) )
        {
            if( id > 0 )
            {
                ps.setInt( 1, id );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    TariffGroup group = new TariffGroup();
                    group.setId( rs.getInt( "id" ) );
                    group.setTitle( rs.getString( "title" ) );
                    group.setDomainId( rs.getInt( "domain_id" ) );
                    group.setPos( rs.getInt( "pos" ) );
                    group.setDaysForward( rs.getInt( "days_forward" ) );
                    group.setTransferMode( rs.getInt( "transfer_mode" ) );
                    plans.setInt( 1, group.getId() );
                    try( ResultSet prs = plans.executeQuery() )
                    {
                        while( prs.next() )
                        {
                            // Columns 1 to 3 are tpid, date1 and date2 of the plan binding; either
                            // date may be null as read by getDate.
                            group.getPlanList().add( new TariffGroupTariff( prs.getInt( 1 ), prs.getDate( 2 ), prs.getDate( 3 ) ) );
                        }
                    }
                    result.add( group );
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
    public void close()
    {
    }
}
