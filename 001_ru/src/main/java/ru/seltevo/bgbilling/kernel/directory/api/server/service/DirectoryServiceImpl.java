/*
 * Handles directory maintenance calls made through a JAX-WS web service endpoint: it reports
 * directory versions, deletes address and other directory rows, and bulk-imports address titles
 * and houses. Each delete first runs a usage check against dependent tables and refuses by
 * throwing BGMessageException. When the flag is "new" it then clears address parameters through
 * ParameterDao, and only after that deletes the rows. A numeric mode picks the table through
 * getTable, and addressDirectoryDelete and addressImport branch on the same mode numbers. SQL runs
 * on the connection from getConnection, and SQLExceptions are wrapped in BGException.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server.service;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.common.model.Id;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService")
public class DirectoryServiceImpl
        extends AbstractService
        implements DirectoryService
{
    @Override
    public long getVersion( Class<? extends Id> directoryItemClass, int moduleId )
            throws BGException
    {
        // The version is looked up by directory item class and module id, so the same class can
        // have a separate version per module.
        return ServerDirectoryFactory.getVersion( directoryItemClass, moduleId );
    }

    @Override
    public void addressCountryDelete( int id, String flag )
            throws BGException, BGMessageException
    {
        Connection con = getConnection();

        // A single city row that references this country is enough to refuse the delete.
        try (PreparedStatement ps = con.prepareStatement( "SELECT * FROM address_city WHERE country_id=?" ))
        {
            ps.setInt( 1, id );
            try (ResultSet rs = ps.executeQuery())
            {
                if( rs.next() )
                {
                    throw new BGMessageException( "Удаление не возможно, есть города, использующие этот параметр. Удалите сначала их." );
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }

        // Only the exact flag "new" removes the country's address parameters, and this happens
        // before the row itself is deleted; null or any other value skips it.
        if( flag != null && flag.equals( "new" ) )
        {
            new ParameterDao( con )
                    .deleteAddressParams( "address_country", id );
        }

        try (PreparedStatement ps = con.prepareStatement( "DELETE FROM address_country WHERE id=?" ))
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    @Override
    public void addressHouseDelete( int id )
            throws BGException, BGMessageException
    {
        // A negative id makes the call a no-op and raises no error.
        if( id >= 0 )
        {
            Connection con = getConnection();

            // Counts contract address parameter rows that point at this house through hid; any
            // positive count refuses the delete.
            String query = "SELECT count(*) FROM "
                    + ContractParameterPrefType.TYPE_ADDRESS.getTableName()
                    + " WHERE hid=?";
            try (PreparedStatement ps = con.prepareStatement( query ))
            {
                ps.setInt( 1, id );
                try (ResultSet rs = ps.executeQuery())
                {
                    if( rs.next() )
                    {
                        if( rs.getInt( 1 ) > 0 )
                        {
                            throw new BGMessageException( "Удаление невозможно, такой адрес используется" );
                        }
                    }
                }
            }
            catch( SQLException ex )
            {
                throw new BGException( ex );
            }

            try (PreparedStatement ps = con.prepareStatement( "DELETE FROM address_house WHERE id=?" ))
            {
                ps.setInt( 1, id );
                ps.executeUpdate();
            }
            catch( SQLException ex )
            {
                throw new BGException( ex );
            }
        }
    }

    @Override
    public void addressDirectoryDelete( int id, int mode, String flag )
            throws BGException, BGMessageException
    {
        // Modes that getTable does not know give null, so the call returns without deleting
        // anything or reporting an error.
        String table = getTable( mode );
        if( table == null )
        {
            return;
        }

        // fl ends true only when no houses depend on the item. It starts false, so a mode that has
        // a table but is not 5 through 8, such as 0 or 15, reaches the throw below.
        boolean fl = false;

        Connection con = getConnection();

        StringBuilder query = new StringBuilder();
        try
        {
            // Modes 6, 8 and 7 check houses by their area, quarter or street column. For example,
            // mode 7 with id 42 builds "SELECT count(*) FROM address_house WHERE streetid=42".
            if( mode == 6 || mode == 8 || mode == 7 )
            {
                query.append( "SELECT count(*) FROM address_house WHERE " );
                if( mode == 6 )
                {
                    query.append( "areaid" );
                }
                else if( mode == 8 )
                {
                    query.append( "quarterid" );
                }
                else if( mode == 7 )
                {
                    query.append( "streetid" );
                }
                query.append( "=" );
                query.append( id );

                fl = check( con, query.toString() );
            }
            else if( mode == 5 )
            {
                // fl is false here, so !fl is true and fl becomes the AND of three checks: the
                // houses reached through the city's areas, quarters and streets must all count
                // zero. The non-short-circuit & runs all three queries.
                fl = !fl & cityCheck( con, id, "area" );
                fl = fl & cityCheck( con, id, "quarter" );
                fl = fl & cityCheck( con, id, "street" );
            }

            if( !fl )
            {
                throw new BGMessageException( "Удаление не возможно, есть дома использующие этот параметр. Удалите сначала их." );
            }

            // Address parameters are cleared before the row delete, matching the order in
            // addressCountryDelete.
            if( flag != null && flag.equals( "new" ) )
            {
                new ParameterDao( con )
                        .deleteAddressParams( table, id );
            }

            query = new StringBuilder();
            query.append( "DELETE FROM " );
            query.append( table );
            query.append( " WHERE id=?" );

            delete( con, query.toString(), id );

            // Deleting a city also removes its areas, streets and quarters by cityid. The house
            // checks above have already confirmed that none of them still has houses.
            if( mode == 5 )
            {
                String qCity1 = "DELETE FROM address_area WHERE cityid=?";
                delete( con, qCity1, id );

                qCity1 = "DELETE FROM address_street WHERE cityid=?";
                delete( con, qCity1, id );

                qCity1 = "DELETE FROM address_quarter WHERE cityid=?";
                delete( con, qCity1, id );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Joins houses to address_<name> on h.<name>id and counts the houses whose joined row belongs
     * to the given city. For example, name "street" with id 3 counts the houses on streets whose
     * cityid is 3.
     */
    private boolean cityCheck( Connection con, int id, String name )
            throws SQLException
    {
        StringBuilder query = new StringBuilder();
        query.append( "SELECT count(*) FROM address_house AS h LEFT JOIN address_" );
        query.append( name );
        query.append( " AS c ON c.id=h." );
        query.append( name );
        query.append( "id WHERE c.cityid=" );
        query.append( id );
        return check( con, query.toString() );
    }

    /**
     * Returns true when the count in the last row read is zero, and false when no row comes back.
     * A count(*) query yields one row, so true means nothing references the item.
     */
    private boolean check( Connection con, String query )
            throws SQLException
    {
        boolean fl = false;

        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery( query );

        while( rs.next() )
        {
            fl = rs.getInt( 1 ) == 0;
        }

        rs.close();
        st.close();

        return fl;
    }

    /**
     * Serves both the single-row delete and the city's child deletes; id binds the query's only
     * placeholder.
     */
    private void delete( Connection con, String query, int id )
            throws SQLException
    {
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }

    @SuppressWarnings("incomplete-switch")
    private String getTable( int mode )
    {
        String table = null;

        switch ( mode )
        {
            case 0:
                table = "contract_charge_types";
                break;

            case 9:
            case 1:
                table = "contract_payment_types";
                break;

            case 20:
                table = "address_country";
                break;

            case 11:
                table = "contract_parameter_type_4_directory";
                break;

            case 5:
                table = "address_city";
                break;

            case 6:
                table = "address_area";
                break;

            case 8:
                table = "address_quarter";
                break;

            case 7:
                table = "address_street";
                break;

            case 15:
                table = "script";
                break;

            case 17:
                table = "contract_comment_patterns";
                break;
        }
        return table;
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public void addressImport( int mode, int id, String data )
            throws BGException, BGMessageException
    {
        // Parent ids below 1 are ignored without error.
        if( id < 1 )
        {
            return;
        }

        // Only modes 5 to 8 use this table. Mode 9 writes houses to address_house keyed by street
        // id, whatever getTable returns.
        String table = this.getTable( mode );

        Connection con = getConnection();

        // Mode 5 imports cities under a country id, and modes 6 to 8 import areas, streets or
        // quarters under a city id. Any other mode does nothing.
        switch ( mode )
        {
            case 5:
                importData( con, table, "country_id", id, data );
                break;

            case 6:
            case 7:
            case 8:
                importData( con, table, "cityid", id, data );
                break;

            case 9:
                importHouseData( con, "address_house", id, data );
                break;
        }
    }

    private void importHouseData( Connection con, String table, int id, String data )
            throws BGException, BGMessageException
    {
        try (
                PreparedStatement psSelect = con.prepareStatement( "SELECT COUNT(*) FROM " + table + " WHERE streetid=? AND house=? AND frac=?" );
                PreparedStatement psInsert = con.prepareStatement( "INSERT INTO " + table + " SET streetid=?, house=?, frac=?" );)
        {
            // The street id is the same for every line, so it is bound once on both statements,
            // and only house and frac change per line.
            psSelect.setInt( 1, id );

            psInsert.setInt( 1, id );

            // Each newline-separated line describes one house on the street.
            for( String line : data.split( "\n" ) )
            {
                String house = "";
                String frac = "";
                boolean digit = true;

                // The leading run of digits becomes house, and everything from the first non-digit
                // on, later digits included, becomes frac. For example, "12a" gives "12" and "a",
                // "7/2" gives "7" and "/2", "12b3" gives "12" and "b3", and "abc" gives "" and
                // "abc".
                for( char ch : line.toCharArray() )
                {
                    if( digit && Character.isDigit( ch ) )
                    {
                        house += ch;
                    }
                    else
                    {
                        digit = false;
                        frac += ch;
                    }
                }

                psSelect.setString( 2, house );
                psSelect.setString( 3, frac );

                // Inserts only when the select finds no house with the same street, number and
                // fraction. A line repeated in the input is therefore skipped, because its first
                // copy is already inserted.
                boolean insert = false;

                try (ResultSet resultSet = psSelect.executeQuery())
                {
                    while( resultSet.next() )
                    {
                        insert = resultSet.getInt( 1 ) == 0;
                    }
                }

                if( insert )
                {
                    psInsert.setString( 2, house );
                    psInsert.setString( 3, frac );
                    psInsert.executeUpdate();
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Each line of data is one title. The duplicate check looks at the title under the same
     * parent, so a title already present under that parent is skipped.
     */
    private void importData( Connection con, String table, String parentName, int id, String data )
            throws BGException, BGMessageException
    {
        try (PreparedStatement psSelect = con.prepareStatement( "SELECT COUNT(*) FROM " + table + " WHERE title=? AND " + parentName + "=?" );
             PreparedStatement psInsert = con.prepareStatement( "INSERT INTO " + table + " SET title=?, " + parentName + "=?" );)
        {
            // The parent id is bound once on both statements, so each line only sets the title.
            psInsert.setInt( 2, id );
            psSelect.setInt( 2, id );

            for( String line : data.split( "\n" ) )
            {
                psSelect.setString( 1, line );

                boolean insert = false;

                // The count is read from the last row returned; no row at all leaves insert false
                // and the line is skipped.
                ResultSet resultSet = psSelect.executeQuery();
                while( resultSet.next() )
                {
                    insert = resultSet.getInt( 1 ) == 0;
                }

                resultSet.close();

                if( insert )
                {
                    psInsert.setString( 1, line );
                    psInsert.executeUpdate();
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
