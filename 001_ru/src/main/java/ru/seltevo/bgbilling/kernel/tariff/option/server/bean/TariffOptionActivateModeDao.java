/*
 * Loads activation modes of tariff options from tariff_option_activate_mode, either one mode by
 * its id or all modes of one option. Both lookups share a single query that filters on one column.
 * Rows come back ordered by id and are mapped field by field into TariffOptionActivateMode, and
 * SQLExceptions become BGException. The connection comes from the caller and is not closed here.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;

/**
 * Режимы активации тарифных опций (tariff_option_activate_mode).
 */
public class TariffOptionActivateModeDao
{
    private final Connection con;

    public TariffOptionActivateModeDao( Connection con )
    {
        this.con = con;
    }

    public TariffOptionActivateMode get( int id )
        throws BGException
    {
        List<TariffOptionActivateMode> list = list( "id", id );
        // Returns null when no mode has that id.
        return list.isEmpty() ? null : list.get( 0 );
    }

    public List<TariffOptionActivateMode> list( int optionId )
        throws BGException
    {
        return list( "option_id", optionId );
    }

    private List<TariffOptionActivateMode> list( String column, int value )
        throws BGException
    {
        List<TariffOptionActivateMode> result = new ArrayList<>();
        // The column name goes into the SQL text, so it must be a real column name; both callers
        // pass the fixed names id or option_id, and the value itself is bound as a parameter.
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM tariff_option_activate_mode WHERE " + column + "=? ORDER BY id" ) )
        {
            ps.setInt( 1, value );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    TariffOptionActivateMode mode = new TariffOptionActivateMode();
                    mode.setId( rs.getInt( "id" ) );
                    mode.setOptionId( rs.getInt( "option_id" ) );
                    mode.setTitle( rs.getString( "title" ) );
                    // getDate drops the time of day, and a NULL column gives a null bound.
                    mode.setDateFrom( rs.getDate( "date1" ) );
                    mode.setDateTo( rs.getDate( "date2" ) );
                    // A NULL charge_summa replaces the bean's zero default with null.
                    mode.setChargeSumma( rs.getBigDecimal( "charge_summa" ) );
                    mode.setChargeTypeId( rs.getInt( "charge_type_id" ) );
                    mode.setActivatePeriod( rs.getString( "activate_period" ) );
                    // Stored packed as unit*100 + start*10 + end; TariffOptionActivateMode.mode
                    // unpacks it.
                    mode.setPeriodMode( rs.getInt( "period_mode" ) );
                    mode.setPeriodCol( rs.getInt( "period_col" ) );
                    mode.setDeactivationMode( rs.getInt( "deactivation_mode" ) );
                    mode.setReactivationMode( rs.getInt( "reactivation_mode" ) );
                    mode.setDeleteMode( rs.getInt( "delete_mode" ) );
                    mode.setDeleteChargeMode( rs.getInt( "delete_charge_mode" ) );
                    result.add( mode );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }
}
