/*
 * Reads and writes the contract_status periods of a contract, each with a status code, a comment
 * and a date range from date1 to date2, where a null date2 means open-ended. Row mapping is done
 * in getFromRS, and updateImpl is the write hook that the AbstractIdDao base class calls. The
 * query methods differ in how they treat the date. getStatus and getOnDate look for the period
 * covering one date, getStatusList and list drop periods that ended before a date, and the
 * cid-only variants go through the base class's list helpers.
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
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.model.SearchResult;

public class ContractStatusDao
    extends AbstractIdDao<ContractStatus>
{
    public ContractStatusDao( final Connection con )
    {
        super( con, 0, "contract_status" );
    }

    @Override
    protected ContractStatus getFromRS( final ResultSet rs )
        throws SQLException, BGException
    {
        // Maps one row by column name; date1 and date2 become dates without time.
        return ContractStatus.builder()
            .setId( rs.getInt( "id" ) )
            .setContractId( rs.getInt( "cid" ) )
            .setDateFrom( rs.getDate( "date1" ) )
            .setDateTo( rs.getDate( "date2" ) )
            .setStatus( rs.getInt( "status" ) )
            .setComment( rs.getString( "comment" ) )
            .build();
    }

    @Override
    protected void updateImpl( ContractStatus status )
        throws BGException, SQLException
    {
        Objects.requireNonNull( status );

        // An id of 0 or less marks a new row, which is inserted with its contract id; a positive
        // id updates the existing row and never changes its cid.
        boolean update = status.getId() > 0;

        final String query =
            ( update ? "UPDATE " : "INSERT INTO " )
                            + this.tableName + " SET date1=?, date2=?, status=?, comment=?" +
                            ( update ? " WHERE id=?" : ", cid=?" );

        try( final PreparedStatement ps = this.con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            int indx = 1;
            ps.setDate( indx++, TimeUtils.convertDateToSqlDate( status.getDateFrom() ) );
            ps.setDate( indx++, TimeUtils.convertDateToSqlDate( status.getDateTo() ) );
            ps.setInt( indx++, status.getStatus() );
            ps.setString( indx++, status.getComment() );
            // The fifth placeholder is the WHERE id in an update and the cid in an insert,
            // matching the two query endings built above.
            ps.setInt( indx++, update ? status.getId() : status.getContractId() );
            ps.executeUpdate();

            // Only inserts get a generated key, which is written back into the passed status
            // object.
            if( !update )
                status.setId( ServerUtils.lastInsertId( ps ) );
        }
    }

    /**
     * Matches a period with date1 on or before the date and date2 null or on or after it, and
     * returns null if none matches. For a period from 1 to 10 of a month, dates 1 and 10 both
     * match because both ends are inclusive. With LIMIT 1 and no ORDER BY, which of several
     * overlapping periods is returned is up to the database.
     */
    public ContractStatus getStatus( final int contractId, final Date date )
        throws BGException
    {
        ContractStatus result = null;

        final String query =
                        "SELECT *" +
                        " FROM " + this.tableName +
                        " WHERE cid=?" +
                        " AND date1<=?" +
                        " AND (date2 IS NULL OR date2>=?)" +
                        " LIMIT 1";

        try( final PreparedStatement ps = this.con.prepareStatement( query ) )
        {
            final java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate( date );
            ps.setInt( 1, contractId );
            ps.setDate( 2, sqlDate );
            ps.setDate( 3, sqlDate );

            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result = getFromRS( rs );
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }

        return result;
    }

    /**
     * Keeps periods still open on or after the date, including those starting later, in ascending
     * date1 order. Any exception, not only SQLException, is wrapped in BGException.
     */
    public List<ContractStatus> getStatusList( final int contractId, final Date date )
        throws BGException
    {
        List<ContractStatus> result = new ArrayList<>();
        final String query = "SELECT * FROM " + this.tableName + " WHERE cid=? AND (date2 IS NULL OR ?<=date2) ORDER BY date1";

        try( final PreparedStatement ps = this.con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( date ) );

            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                    result.add( getFromRS( rs ) );
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }

        return result;
    }

    /**
     * Passes a cid filter and date1 ordering to the inherited list helper.
     */
    public List<ContractStatus> getStatusList( int contractId )
        throws BGException
    {
        return list( "cid=?", "date1", contractId );
    }

    /**
     * Loads one page, using the page settings from searchResult, newest period first. The same
     * object then receives the rows and the page returned by the base class.
     */
    public void searchContractStatus(
        final SearchResult<ContractStatus> searchResult,
        final int contractId )
        throws BGException
    {
        final Result<ContractStatus> result =
            list( searchResult.getPage(), "cid=?", "date1 desc", contractId );

        searchResult.setList( result.getList() );
        searchResult.setPage( result.getPage() );
    }

    /**
     * Получения списка статусов договора.
     * @param contractId id договора
     * @param date дата отсчета - позволяет исключить полностью закрытые диапазоны.
     * @return список статусов договора
     * @throws BGException
     */
    public List<ContractStatus> list( final int contractId, final Date date )
        throws BGException
    {
        final List<ContractStatus> result = new ArrayList<>();

        // A null date drops the date condition entirely, so every period of the contract is
        // returned; parameter 2 is bound only when the condition is present.
        final boolean useDate = date != null;

        final String query =
                        "SELECT *" +
                        " FROM contract_status" +
                        " WHERE cid=?" +
                        ( useDate ? " AND (date2 IS NULL OR ?<=date2)" : "" ) +
                        " ORDER BY date1";

        try( PreparedStatement ps = this.con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            if( useDate )
                ps.setDate( 2, TimeUtils.convertDateToSqlDate( date ) );

            try( final ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                    result.add( getFromRS( rs ) );
            }
        }
        catch( final SQLException ex )
        {
            throw new BGException( ex );
        }

        return result;
    }

    /**
     * Unlike getStatus, a null date1 also counts as started. There is no LIMIT, so when several
     * periods cover the date the loop keeps the last row read; it returns null when none does.
     */
    public ContractStatus getOnDate( final int contractId, final Date date )
        throws BGException
    {
        ContractStatus contractStatus = null;

        final String query =
                        "SELECT * FROM contract_status" +
                        " WHERE cid=?" +
                        " AND (date1 IS NULL OR date1<=?)" +
                        " AND (date2 IS NULL OR ?<=date2)";
        try( PreparedStatement ps = this.con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( date ) );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( date ) );

            try( final ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    contractStatus = getFromRS( rs );
                }
            }
        }
        catch( final SQLException ex )
        {
            throw new BGException( ex );
        }

        return contractStatus;
    }
}
