/*
 * Web service endpoint that lists, saves and deletes rows of contract_pattern_named_numbers
 * through the connection supplied by AbstractService. Listing reads every row, sorted by title,
 * into ContractPatternNamedNumber beans. Saving uses the bean's id to choose between UPDATE and
 * INSERT. Deleting removes a row by id. Each method wraps an SQLException in BGException, and
 * try-with-resources closes its statement and result set.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.server.service;

import jakarta.jws.WebService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService" )
public class ContractPatternServiceImpl
    extends AbstractService
    implements ContractPatternService
{
    @Override
    public List<ContractPatternNamedNumber> numedNumberPatternList()
        throws BGException
    {
        // An empty table gives an empty list, not null.
        List<ContractPatternNamedNumber> result = new ArrayList<>();
        try( PreparedStatement ps = getConnection().prepareStatement( "SELECT * FROM contract_pattern_named_numbers ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                ContractPatternNamedNumber item = new ContractPatternNamedNumber();
                // Values are copied by column name; the index column fills setIndex and
                // count_number fills setCountNumber.
                item.setId( rs.getInt( "id" ) );
                item.setTitle( rs.getString( "title" ) );
                item.setComment( rs.getString( "comment" ) );
                item.setIndex( rs.getInt( "index" ) );
                item.setCountNumber( rs.getInt( "count_number" ) );
                result.add( item );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    @Override
    public void updateNamedNumber( ContractPatternNamedNumber namedNumber )
        throws BGException
    {
        // An id above 0 marks an existing row. For example, id 12 builds "UPDATE ... WHERE id=?",
        // while id 0 or a negative id builds an INSERT that sets no id.
        boolean update = namedNumber.getId() > 0;
        // Both statements share the same SET list, so parameters 1 to 4 bind identically. The
        // INSERT ... SET form and the backtick quoting of index are MySQL syntax.
        String query = (update ? "UPDATE" : "INSERT INTO") + " contract_pattern_named_numbers SET title=?, comment=?, `index`=?, count_number=?" + (update ? " WHERE id=?" : "");
        try( PreparedStatement ps = getConnection().prepareStatement( query ) )
        {
            ps.setString( 1, namedNumber.getTitle() );
            // A null comment is written as an empty string.
            ps.setString( 2, namedNumber.getComment() != null ? namedNumber.getComment() : "" );
            ps.setInt( 3, namedNumber.getIndex() );
            ps.setInt( 4, namedNumber.getCountNumber() );
            if( update )
            {
                // Only the UPDATE has a fifth placeholder, so binding it for an INSERT would raise
                // SQLException.
                ps.setInt( 5, namedNumber.getId() );
            }
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public void deleteNamedNumber( int id )
        throws BGException
    {
        // An id that matches no row deletes nothing and raises no error.
        try( PreparedStatement ps = getConnection().prepareStatement( "DELETE FROM contract_pattern_named_numbers WHERE id=?" ) )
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
