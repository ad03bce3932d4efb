/*
 * Reads and writes contract_tariff rows and the per-row values of tariff variables in
 * contract_tariff_var over a connection the caller owns. list builds its WHERE clause piece by
 * piece and binds parameters in the same order through a running index. update chooses INSERT or
 * UPDATE from the id, and delete removes a row together with its variable values.
 * getContractTariffVars joins the plan's variable definitions with the stored values.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Тарифы договоров (contract_tariff) и значения переменных тарифов (contract_tariff_var).
 */
public class ContractTariffDao
    implements AutoCloseable
{
    /**
     * Owned by the caller; close() does nothing, so the connection stays open.
     */
    private final Connection con;

    public ContractTariffDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Тарифы договора по позиции и началу; date - только действующие на дату (null - все).
     */
    public List<ContractTariff> list( int contractId, Date date )
        throws BGException
    {
        // Passing -1 for both entity arguments makes the entity filter below skip, so all entries
        // of the contract are returned.
        return list( contractId, date, -1, -1 );
    }

    /**
     * Как list(contractId, date); entityMid, entityId больше 0 - только тарифы этой сущности модуля, 0 - всего договора,
     * меньше 0 - все.
     */
    public List<ContractTariff> list( int contractId, Date date, int entityMid, int entityId )
        throws BGException
    {
        // Each optional clause must be appended in the same order in which its parameters are
        // bound below, because binding uses one running index.
        StringBuilder query = new StringBuilder( "SELECT * FROM contract_tariff WHERE cid=?" );
        if( date != null )
        {
            // A NULL date1 or date2 counts as an open bound. For a date of 2020-05-10, a row with
            // date1 2020-05-01 and date2 NULL matches, and a row with date2 2020-05-09 does not.
            query.append( " AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)" );
        }
        // The filter applies only when both values are 0 or more; if either is negative, as with
        // (5, -1), no entity condition is added at all.
        if( entityMid >= 0 && entityId >= 0 )
        {
            query.append( " AND emid=? AND eid=?" );
        }
        // Rows come grouped by position, and within one position by start date.
        query.append( " ORDER BY pos, date1" );
        List<ContractTariff> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
        {
            int index = 1;
            ps.setInt( index++, contractId );
            if( date != null )
            {
                // The same date fills both placeholders of the period check.
                ps.setDate( index++, TimeUtils.convertDateToSqlDate( date ) );
                ps.setDate( index++, TimeUtils.convertDateToSqlDate( date ) );
            }
            if( entityMid >= 0 && entityId >= 0 )
            {
                ps.setInt( index++, entityMid );
                ps.setInt( index++, entityId );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    public ContractTariff get( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM contract_tariff WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Returns null when no row has this id; getAndDelete relies on that.
                return rs.next() ? getFromRS( rs ) : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Nullable date1 and date2 go into the Period as they are; a NULL integer column, such as
     * replaced_from, reads as 0 through getInt.
     */
    private ContractTariff getFromRS( ResultSet rs )
        throws SQLException
    {
        return ContractTariff.builder()
            .setId( rs.getInt( "id" ) )
            .setContractId( rs.getInt( "cid" ) )
            .setTariffPlanId( rs.getInt( "tpid" ) )
            .setPeriod( new Period( rs.getDate( "date1" ), rs.getDate( "date2" ) ) )
            .setComment( rs.getString( "comment" ) )
            .setPosition( rs.getInt( "pos" ) )
            .setEntityModuleId( rs.getInt( "emid" ) )
            .setEntityId( rs.getInt( "eid" ) )
            .setReplacedFromContractTariffId( rs.getInt( "replaced_from" ) )
            .setTariffGroupId( rs.getInt( "tariff_group_id" ) )
            .build();
    }

    /**
     * Новая запись (id меньше 1, код записывается в объект) или изменение записи.
     */
    public void update( ContractTariff tariff )
        throws BGException
    {
        // An id of 0 or below means a new row. The UPDATE text gains a WHERE id=? that is bound as
        // parameter 11 only in that case.
        boolean insert = tariff.getId() < 1;
        String query = (insert ? "INSERT INTO" : "UPDATE") + " contract_tariff SET cid=?, tpid=?, date1=?, date2=?, comment=?, pos=?, emid=?, eid=?,"
                       + " replaced_from=?, tariff_group_id=?" + (insert ? "" : " WHERE id=?");
        // A missing period is replaced by a fresh Period, so the date bindings below never
        // dereference null.
        Period period = tariff.getPeriod() != null ? tariff.getPeriod() : new Period();
        // RETURN_GENERATED_KEYS lets ServerUtils.lastInsertId read the new id from this statement
        // after the insert, and that id is written back into the bean.
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, tariff.getContractId() );
            ps.setInt( 2, tariff.getTariffPlanId() );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( period.getDateFrom() ) );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( period.getDateTo() ) );
            ps.setString( 5, Utils.maskNull( tariff.getComment() ) );
            ps.setInt( 6, tariff.getPosition() );
            ps.setInt( 7, tariff.getEntityMid() );
            ps.setInt( 8, tariff.getEntityId() );
            ps.setInt( 9, tariff.getReplacedFromContractTariffId() );
            ps.setInt( 10, tariff.getTariffGroupId() );
            if( !insert )
            {
                ps.setInt( 11, tariff.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                tariff.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Удаляет запись с её переменными.
     */
    public void delete( int id )
        throws BGException
    {
        // The tariff row is deleted first and its variable values second, each by the same id, as
        // two separate statements on the caller's connection.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_tariff WHERE id=?" );
             PreparedStatement vars = con.prepareStatement( "DELETE FROM contract_tariff_var WHERE contract_tariff_id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
            vars.setInt( 1, id );
            vars.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Удаляет запись и возвращает её.
     */
    public ContractTariff getAndDelete( int id )
        throws BGException
    {
        // Reads the row before deleting it, so the caller still gets the removed data. A missing
        // id raises BGMessageException, and nothing is deleted.
        ContractTariff result = get( id );
        if( result == null )
        {
            throw new BGMessageException( "Тариф договора не найден: " + id );
        }
        delete( id );
        return result;
    }

    /**
     * Переменные плана записи с их значениями на записи (null - не задано).
     */
    public List<ContractTariffVar> getContractTariffVars( int contractTariffId )
        throws BGException
    {
        List<ContractTariffVar> result = new ArrayList<>();
        // The inner join lists only the variables of the plan the contract tariff points to, so an
        // unknown contractTariffId gives an empty list. The left join leaves value NULL where no
        // value is stored for that variable.
        String query = "SELECT v.id, v.title, v.default_value, ctv.value FROM contract_tariff AS ct INNER JOIN tariff_var AS v ON v.tpid=ct.tpid"
                       + " LEFT JOIN contract_tariff_var AS ctv ON ctv.contract_tariff_id=ct.id AND ctv.var_id=v.id WHERE ct.id=? ORDER BY v.id";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractTariffId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    ContractTariffVar var = new ContractTariffVar();
                    // Columns are read by position in the SELECT list: 1 id, 2 title, 3
                    // default_value, 4 value.
                    var.setId( rs.getInt( 1 ) );
                    var.setContractTarifffId( contractTariffId );
                    var.setTitle( rs.getString( 2 ) );
                    var.setDefaultValue( rs.getString( 3 ) );
                    var.setValue( rs.getString( 4 ) );
                    result.add( var );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    public void updateContractTariffVar( ContractTariffVar var )
        throws BGException
    {
        // REPLACE INTO, a MySQL statement, inserts the row and first removes any existing row that
        // collides with it on a primary or unique key.
        try( PreparedStatement ps = con.prepareStatement( "REPLACE INTO contract_tariff_var SET contract_tariff_id=?, var_id=?, value=?" ) )
        {
            ps.setInt( 1, var.getContractTariffId() );
            ps.setInt( 2, var.getId() );
            ps.setString( 3, var.getValue() );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void deleteContractTariffVar( ContractTariffVar var )
        throws BGException
    {
        // Deleting a pair that has no stored value changes nothing and raises no error.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_tariff_var WHERE contract_tariff_id=? AND var_id=?" ) )
        {
            ps.setInt( 1, var.getContractTariffId() );
            ps.setInt( 2, var.getId() );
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
