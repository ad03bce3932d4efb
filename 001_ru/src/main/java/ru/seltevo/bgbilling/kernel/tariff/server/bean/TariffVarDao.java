/*
 * Reads, saves and deletes tariff plan variables in tariff_var. list reads the whole table ordered
 * by plan and id, then filters in Java. update inserts or updates by id and returns the id. delete
 * also removes the values stored for contracts in contract_tariff_var. The connection is the
 * caller's, and close does nothing.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Переменные тарифных планов (tariff_var).
 */
public class TariffVarDao
    implements AutoCloseable
{
    private final Connection con;

    public TariffVarDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Переменные с кодами ids (null - все) планов tariffPlanIds (null - всех).
     */
    public List<TariffVar> list( List<Integer> ids, List<Integer> tariffPlanIds )
        throws BGException
    {
        List<TariffVar> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM tariff_var ORDER BY tpid, id" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                // A null list disables its filter, while an empty list lets nothing through.
                // Example: ids null and tariffPlanIds [4] keep every variable of plan 4.
                if( (ids != null && !ids.contains( rs.getInt( "id" ) )) || (tariffPlanIds != null && !tariffPlanIds.contains( rs.getInt( "tpid" ) )) )
                {
                    continue;
                }
                TariffVar var = new TariffVar();
                var.setId( rs.getInt( "id" ) );
                var.setTariffPlanId( rs.getInt( "tpid" ) );
                var.setModuleId( rs.getInt( "mid" ) );
                var.setType( TariffVarType.fromCode( rs.getString( "type" ) ) );
                var.setTitle( rs.getString( "title" ) );
                var.setDefaultValue( rs.getString( "default_value" ) );
                result.add( var );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * Новая (id меньше 1) или изменённая переменная; возвращает её код.
     */
    public int update( TariffVar var )
        throws BGException
    {
        boolean insert = var.getId() < 1;
        // Both statements share the SET clause, so parameters 1 to 5 are bound the same way and
        // only UPDATE adds id as the sixth. Example: id 0 builds INSERT INTO tariff_var SET ...,
        // while id 12 appends WHERE id=? bound to 12.
        String query = (insert ? "INSERT INTO" : "UPDATE") + " tariff_var SET tpid=?, mid=?, type=?, title=?, default_value=?" + (insert ? "" : " WHERE id=?");
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, var.getTariffPlanId() );
            ps.setInt( 2, var.getModuleId() );
            // A missing type is stored as the TEXT code.
            ps.setString( 3, var.getType() != null ? var.getType().getCode() : TariffVarType.TEXT.getCode() );
            ps.setString( 4, var.getTitle() );
            ps.setString( 5, var.getDefaultValue() );
            if( !insert )
            {
                ps.setInt( 6, var.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                // For an insert the generated key is copied back into var, so the caller's object
                // carries the new id.
                var.setId( ServerUtils.lastInsertId( ps ) );
            }
            return var.getId();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Удаляет переменную и её значения на тарифах договоров.
     */
    public void delete( int id )
        throws BGException
    {
        // The variable row goes first, then its contract values; both use the same id and run on
        // the caller's connection.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM tariff_var WHERE id=?" );
             PreparedStatement values = con.prepareStatement( "DELETE FROM contract_tariff_var WHERE var_id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
            values.setInt( 1, id );
            values.executeUpdate();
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
