/*
 * Reads, saves and deletes personal tariffs of contracts in personal_tariff. Both getters share
 * one query, filtered by id or by contract id and ordered by position, then start date. Saving a
 * new tariff creates a tariff tree when none is set, inserts the row, takes its generated id and
 * inserts a contract_tree_link row with the same period, position, contract and tree. Saving an
 * existing tariff updates both rows the same way, finding the link by contract and tree.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import seltevo.billing.server.tariff.TariffTreeBuilder;

/**
 * Персональные тарифы договоров (personal_tariff): новому тарифу создаётся своё дерево, привязанное к договору
 * через contract_tree_link на тот же период.
 */
public class PersonalTariffManager
{
    private final Connection con;

    public PersonalTariffManager( Connection con )
    {
        this.con = con;
    }

    public PersonalTariff getPersonalTariff( int id )
        throws BGException
    {
        // The first matching row is returned, and no row gives null.
        List<PersonalTariff> list = list( "id", id );
        return list.isEmpty() ? null : list.get( 0 );
    }

    public List<PersonalTariff> getPersonalTariffList( int contractId )
        throws BGException
    {
        return list( "cid", contractId );
    }

    /**
     * The column name is put into the SQL text, so callers pass only the fixed names "id" and
     * "cid"; the value itself is bound.
     */
    private List<PersonalTariff> list( String column, int value )
        throws BGException
    {
        List<PersonalTariff> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM personal_tariff WHERE " + column + "=? ORDER BY pos, date1" ) )
        {
            ps.setInt( 1, value );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    PersonalTariff tariff = new PersonalTariff();
                    tariff.setId( rs.getInt( "id" ) );
                    tariff.setContractId( rs.getInt( "cid" ) );
                    tariff.setTitle( rs.getString( "title" ) );
                    tariff.setTreeId( rs.getInt( "tree_id" ) );
                    tariff.setDate1( TimeUtils.convertDateToCalendar( rs.getDate( "date1" ) ) );
                    tariff.setDate2( TimeUtils.convertDateToCalendar( rs.getDate( "date2" ) ) );
                    tariff.setPosition( rs.getInt( "pos" ) );
                    result.add( tariff );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    public void updatePersonalTariff( PersonalTariff tariff )
        throws BGException
    {
        // An id below 1, such as 0 on a new object, means the row is not stored yet and must be
        // inserted.
        boolean insert = tariff.getId() < 1;
        // A new tariff gets its own tree from TariffTreeBuilder unless a tree id of 1 or more is
        // already set. The id is stored on the tariff before the insert binds it.
        if( insert && tariff.getTreeId() < 1 )
        {
            try
            {
                tariff.setTreeId( new TariffTreeBuilder( con ).createTree() );
            }
            catch( SQLException e )
            {
                throw new BGException( e );
            }
        }
        // For an update, the WHERE clause adds a seventh parameter, the tariff id, bound below.
        String query = (insert ? "INSERT INTO" : "UPDATE") + " personal_tariff SET cid=?, title=?, tree_id=?, date1=?, date2=?, pos=?" + (insert ? "" : " WHERE id=?");
        // The link statement keeps the same parameter order for insert and update (dates,
        // position, then contract and tree), so one set of bindings serves both.
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
             PreparedStatement link = con.prepareStatement( insert ? "INSERT INTO contract_tree_link SET date1=?, date2=?, pos=?, cid=?, tree_id=?"
                 : "UPDATE contract_tree_link SET date1=?, date2=?, pos=? WHERE cid=? AND tree_id=?" ) )
        {
            ps.setInt( 1, tariff.getContractId() );
            ps.setString( 2, Utils.maskNull( tariff.getTitle() ) );
            ps.setInt( 3, tariff.getTreeId() );
            ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( tariff.getDate1() ) );
            ps.setDate( 5, TimeUtils.convertCalendarToSqlDate( tariff.getDate2() ) );
            ps.setInt( 6, tariff.getPosition() );
            if( !insert )
            {
                ps.setInt( 7, tariff.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                // The generated id is written back so the caller sees it after the call.
                tariff.setId( ServerUtils.lastInsertId( ps ) );
            }
            // The link gets the same period and position as the tariff. On update it is found by
            // contract and tree, so those must match the stored link for it to change.
            link.setDate( 1, TimeUtils.convertCalendarToSqlDate( tariff.getDate1() ) );
            link.setDate( 2, TimeUtils.convertCalendarToSqlDate( tariff.getDate2() ) );
            link.setInt( 3, tariff.getPosition() );
            link.setInt( 4, tariff.getContractId() );
            link.setInt( 5, tariff.getTreeId() );
            link.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void deletePersonalTariff( int id )
        throws BGException
    {
        // Deletes by id; an unknown id changes no row.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM personal_tariff WHERE id=?" ) )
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
