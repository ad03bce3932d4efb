/*
 * Stores user templates of dynamic code in the dynamic_code_template table through a JDBC
 * connection that the caller supplies and keeps. update either inserts or updates a row, then
 * writes the generated id and the timestamps back into the passed template. get and getList both
 * build objects through getFromRS, and getList fills the caller's SearchResult page by page. close
 * does nothing, so the connection stays open after a try-with-resources block.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Пользовательские шаблоны динамического кода (таблица dynamic_code_template).
 */
public class CustomTemplateDao
    implements AutoCloseable
{
    /**
     * Shared by get and getList; getFromRS reads columns by name, so every column it reads must
     * stay in this list.
     */
    private static final String COLUMNS = "id, title, comment, extension, data, create_date, last_modification_date, user_id";

    /**
     * Owned by the caller; nothing in this class closes it or commits on it.
     */
    private final Connection con;

    public CustomTemplateDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Новый шаблон (id &lt;= 0) или изменение существующего; время изменения - текущее.
     */
    public void update( CustomTemplate template )
        throws BGException
    {
        // One timestamp serves both columns, so a new row gets equal create and modification
        // dates, and the template fields match what was stored.
        Timestamp now = new Timestamp( System.currentTimeMillis() );
        // For example, id 0 or -1 takes the INSERT branch, while id 5 becomes UPDATE ... WHERE
        // id=5.
        boolean isNew = template.getId() <= 0;
        String query = isNew
            ? "INSERT INTO dynamic_code_template SET title=?, comment=?, extension=?, data=?, user_id=?, last_modification_date=?, create_date=?"
            : "UPDATE dynamic_code_template SET title=?, comment=?, extension=?, data=?, user_id=?, last_modification_date=? WHERE id=?";
        // Generated keys are requested for both statements but read only after an insert.
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, template.getTitle() );
            ps.setString( 2, template.getComment() );
            // A null extension is stored as an empty string, so reading it back through getFromRS
            // gives "" and not null.
            ps.setString( 3, template.getExtension() == null ? "" : template.getExtension() );
            ps.setString( 4, template.getData() );
            ps.setInt( 5, template.getUserId() );
            ps.setTimestamp( 6, now );
            // Parameter 7 differs by branch: it is create_date on insert and the WHERE id on
            // update.
            if( isNew )
            {
                ps.setTimestamp( 7, now );
            }
            else
            {
                ps.setInt( 7, template.getId() );
            }
            // An UPDATE for an id with no row changes zero rows without error, yet the template
            // below still gets the new modification date.
            ps.executeUpdate();
            if( isNew )
            {
                try( ResultSet rs = ps.getGeneratedKeys() )
                {
                    // If the driver returns no key, the id keeps its old value of 0 or less.
                    if( rs.next() )
                    {
                        template.setId( rs.getInt( 1 ) );
                    }
                }
                template.setCreateDate( now );
            }
            template.setLastModificationDate( now );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public CustomTemplate get( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT " + COLUMNS + " FROM dynamic_code_template WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Returns null when no row has this id.
                return rs.next() ? getFromRS( rs ) : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Страница шаблонов по названию в список searchResult; число записей - в его страницу.
     */
    public void getList( SearchResult<CustomTemplate> searchResult )
        throws BGException
    {
        Page page = searchResult.getPage();
        // Sorting by title and then id gives rows with equal titles a fixed order, so consecutive
        // pages neither overlap nor skip rows; SQL_CALC_FOUND_ROWS lets FOUND_ROWS report the
        // total while ignoring the LIMIT.
        String query = "SELECT SQL_CALC_FOUND_ROWS " + COLUMNS + " FROM dynamic_code_template ORDER BY title, id"
            + (page != null ? page.sqlLimit() : "");
        try( Statement st = con.createStatement() )
        {
            try( ResultSet rs = st.executeQuery( query ) )
            {
                while( rs.next() )
                {
                    // Rows are appended to the list the caller passed in, and items already there
                    // stay.
                    searchResult.getList().add( getFromRS( rs ) );
                }
            }
            if( page != null )
            {
                // FOUND_ROWS refers to the previous SELECT on this connection, so it must run
                // right after the main query; without a page the total is never computed.
                try( ResultSet rs = st.executeQuery( "SELECT FOUND_ROWS()" ) )
                {
                    rs.next();
                    page.setRecordCount( rs.getInt( 1 ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void delete( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM dynamic_code_template WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            // Deleting an id that does not exist is a silent no-op.
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    private static CustomTemplate getFromRS( ResultSet rs )
        throws SQLException
    {
        CustomTemplate result = new CustomTemplate();
        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setComment( rs.getString( "comment" ) );
        result.setExtension( rs.getString( "extension" ) );
        result.setData( rs.getString( "data" ) );
        result.setCreateDate( toDate( rs.getTimestamp( "create_date" ) ) );
        result.setLastModificationDate( toDate( rs.getTimestamp( "last_modification_date" ) ) );
        result.setUserId( rs.getInt( "user_id" ) );
        return result;
    }

    private static Date toDate( Timestamp timestamp )
    {
        // Keeps the millisecond value as a plain Date; a NULL column gives null.
        return timestamp == null ? null : new Date( timestamp.getTime() );
    }

    /**
     * Empty on purpose of the contract: the borrowed connection is left open.
     */
    @Override
    public void close()
    {
    }
}
