/*
 * Loads tariff options from tariff_option and attaches the activation modes of each, using
 * TariffOptionActivateModeDao on the same connection. The list-by-ids method reads the whole table
 * ordered by title and filters the ids in Java. The plan-and-date method first collects the
 * matching option ids and then delegates to list by ids, so both paths return fully filled
 * options.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.common.Utils;

/**
 * Тарифные опции (tariff_option) с их режимами активации.
 */
public class TariffOptionDao
{
    private final Connection con;
    private final TariffOptionActivateModeDao modeDao;

    public TariffOptionDao( Connection con )
    {
        this.con = con;
        this.modeDao = new TariffOptionActivateModeDao( con );
    }

    public TariffOption get( int id )
        throws BGException
    {
        // Goes through list with a single id and returns null when nothing matches.
        List<TariffOption> list = list( List.of( id ) );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Опции с кодами ids (null - все) по названию.
     */
    public List<TariffOption> list( List<Integer> ids )
        throws BGException
    {
        List<TariffOption> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM tariff_option ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                // Filtering happens here rather than in SQL, so every row is read even for one id;
                // ids null keeps all rows, and an empty list keeps none.
                if( ids != null && !ids.contains( rs.getInt( "id" ) ) )
                {
                    continue;
                }
                TariffOption option = new TariffOption( rs.getString( "title" ) );
                option.setId( rs.getInt( "id" ) );
                option.setComment( rs.getString( "comment" ) );
                // The depends and incompatible columns are parsed by Utils.toIntegerList into the
                // id lists that Tied exposes.
                option.setDependIds( Utils.toIntegerList( rs.getString( "depends" ) ) );
                option.setIncompatibleIds( Utils.toIntegerList( rs.getString( "incompatible" ) ) );
                result.add( option );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        // Modes load after the result set is closed, with one extra query per option, so ten
        // options cost ten more queries.
        for( TariffOption option : result )
        {
            option.setActivateModeList( modeDao.list( option.getId() ) );
        }
        return result;
    }

    /**
     * Опции, предлагаемые с планами tariffPlanIds на дату date (пустые tariff_ids - с любым планом).
     */
    public List<TariffOption> list( List<Integer> tariffPlanIds, java.util.Date date )
        throws BGException
    {
        List<Integer> ids = new ArrayList<>();
        // A NULL date1 or date2 leaves that side open, and both bounds are inclusive, so an option
        // whose date2 equals date still matches.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, tariff_ids FROM tariff_option WHERE (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)" ) )
        {
            // date must not be null, since getTime is called on it.
            ps.setDate( 1, new java.sql.Date( date.getTime() ) );
            ps.setDate( 2, new java.sql.Date( date.getTime() ) );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    List<Integer> planIds = Utils.toIntegerList( rs.getString( 2 ) );
                    // An empty tariff_ids matches every plan; otherwise at least one plan must
                    // overlap, so an option listing plans 3 and 5 is kept for tariffPlanIds [5]
                    // and dropped for [4].
                    if( planIds.isEmpty() || planIds.stream().anyMatch( tariffPlanIds::contains ) )
                    {
                        ids.add( rs.getInt( 1 ) );
                    }
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        // When nothing matched, ids is empty rather than null, so the result is an empty list and
        // not every option.
        return list( ids );
    }

    public void recycle()
        throws BGException
    {
    }
}
