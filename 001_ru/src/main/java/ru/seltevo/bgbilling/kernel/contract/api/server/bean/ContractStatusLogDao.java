/*
 * Stores and lists the history rows of contract status changes in contract_status_log. Each row
 * records who made the change, when, the status and comment, and the date range it applied to.
 * Writes only ever insert through updateImpl, which the AbstractIdDao base class calls. Reads
 * return a contract's rows newest first, either all at once or one page at a time.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatusLog;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.model.SearchResult;

public class ContractStatusLogDao
    extends AbstractIdDao<ContractStatusLog>
{
    public ContractStatusLogDao( final Connection con )
    {
        super( con, 0, "contract_status_log" );
    }

    @Override
    protected ContractStatusLog getFromRS( final ResultSet rs )
        throws SQLException, BGException
    {
        // The change moment is read as a timestamp, while date1 and date2 are plain dates.
        return ContractStatusLog.builder()
            .setId( rs.getInt( "id" ) )
            .setUserId( rs.getInt( "uid" ) )
            .setDate( rs.getTimestamp( "date" ) )
            .setStatus( rs.getInt( "status" ) )
            .setComment( rs.getString( "comment" ) )
            .setContractId( rs.getInt( "cid" ) )
            .setDate1( rs.getDate( "date1" ) )
            .setDate2( rs.getDate( "date2" ) )
            .build();
    }

    /**
     * Always inserts, whatever the id of the passed object, and no generated key is read back into
     * it. Any exception during preparing or executing is wrapped in BGException.
     */
    @Override
    protected void updateImpl( ContractStatusLog contractStatusLog )
        throws BGException{

        final String query =
                        "INSERT INTO " + this.tableName +
                        " SET date=?, status=?, comment=?, uid=?, date1=?, date2=?, cid=?";

        try( final PreparedStatement ps = this.con.prepareStatement( query ) )
        {
            int indx = 1;
            ps.setTimestamp( indx++, TimeUtils.convertDateToTimestamp( contractStatusLog.getDate() ) );
            ps.setInt( indx++, contractStatusLog.getStatus() );
            ps.setString( indx++, contractStatusLog.getComment() );
            ps.setInt( indx++, contractStatusLog.getUserId() );
            ps.setDate( indx++, TimeUtils.convertDateToSqlDate( contractStatusLog.getDate1() ) );
            ps.setDate( indx++, TimeUtils.convertDateToSqlDate( contractStatusLog.getDate2() ) );
            ps.setInt( indx++, contractStatusLog.getContractId() );

            ps.executeUpdate();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Returns every log row of the contract through the inherited list helper, ordered by the date
     * column descending.
     */
    public List<ContractStatusLog> getLogList( int contractId )
        throws BGException
    {
        return list( "cid=?", "date desc", contractId );
    }

    /**
     * Same paging as the status search, filling searchResult with one page of log rows, newest
     * first.
     */
    public void searchContractStatusLog(
        final SearchResult<ContractStatusLog> searchResult,
        final int contractId )
        throws BGException
    {
        final Result<ContractStatusLog> result =
            list( searchResult.getPage(), "cid=?", "date desc", contractId );

        searchResult.setList( result.getList() );
        searchResult.setPage( result.getPage() );
    }
}
