/*
 * Stores module configuration versions in table module_config through a connection owned by the
 * caller. Every read shares one SELECT with a join to the user table for the author's title, and
 * getFromRS maps the rows, adding the text only for single fetches. update picks INSERT or UPDATE
 * from the id. delete and setActive share a helper that binds int parameters in order. close does
 * nothing.
 */
package ru.seltevo.bgbilling.kernel.config.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Версии конфигураций модулей (таблица module_config) поверх соединения вызывающего.
 */
public class ModuleConfigDao
    implements AutoCloseable
{
    /**
     * LEFT JOIN keeps versions whose user_id has no user row; user_name is then null.
     */
    private static final String SELECT = "SELECT c.*, u.title AS user_name FROM module_config AS c LEFT JOIN `user` AS u ON u.id=c.user_id";

    private final Connection con;

    public ModuleConfigDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Версии модуля без текста, последние правки первыми.
     */
    public List<ConfigData> list( int moduleId )
        throws BGException
    {
        List<ConfigData> result = new ArrayList<>();
        // id DESC breaks ties between versions edited at the same moment, so the newest id comes
        // first.
        try( PreparedStatement ps = con.prepareStatement( SELECT + " WHERE c.module_id=? ORDER BY c.last_edited DESC, c.id DESC" ) )
        {
            ps.setInt( 1, moduleId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    // false leaves the config text out, keeping list results light.
                    result.add( getFromRS( rs, false ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    public ConfigData get( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( SELECT + " WHERE c.id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Returns null when no row matches; ConfigServiceImpl turns that into a message.
                return rs.next() ? getFromRS( rs, true ) : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Новая версия (id &lt;= 0) добавляется неактивной; у существующей меняются название, текст и автор правки.
     */
    public void update( ConfigData data, int userId )
        throws BGException
    {
        boolean insert = data.getId() <= 0;
        // Both statements share one SET list. Only UPDATE gets WHERE id=?, so parameter 6 is bound
        // only in that case.
        String query = (insert ? "INSERT INTO" : "UPDATE") + " module_config SET module_id=?, title=?, config=?, last_edited=?, user_id=?"
            + (insert ? "" : " WHERE id=?");
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, data.getModuleId() );
            ps.setString( 2, data.getTitle() );
            // A null text is stored as an empty string.
            ps.setString( 3, data.getConfig() != null ? data.getConfig() : "" );
            // An insert keeps a supplied last-edited time; an update always stamps now. An update
            // with a 2020 date still records the current time.
            ps.setTimestamp( 4, new Timestamp( (insert && data.getLastEdited() != null ? data.getLastEdited() : new Date()).getTime() ) );
            ps.setInt( 5, userId );
            if( !insert )
            {
                ps.setInt( 6, data.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                // The generated key is written into the caller's object, so the caller sees the
                // new id after the call.
                data.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void delete( int moduleId, int id )
        throws BGException
    {
        // The module id in WHERE limits the delete to that module. A mismatched pair deletes
        // nothing and raises no error.
        execute( "DELETE FROM module_config WHERE id=? AND module_id=?", id, moduleId );
    }

    /**
     * Версия id становится единственной активной у модуля.
     */
    public void setActive( int moduleId, int id )
        throws BGException
    {
        // active=(id=?) sets 1 on the matching row and 0 on every other row of the module. For
        // versions 5, 7 and 9 with id 7, only 7 ends up active. An id from another module leaves
        // this module with none active.
        execute( "UPDATE module_config SET active=(id=?) WHERE module_id=?", id, moduleId );
    }

    private void execute( String query, int... params )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            for( int i = 0; i < params.length; i++ )
            {
                // JDBC indices start at 1, so params[0] binds the first placeholder.
                ps.setInt( i + 1, params[i] );
            }
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Reads by column name, so the SELECT must keep the user_name alias.
     */
    private ConfigData getFromRS( ResultSet rs, boolean withConfig )
        throws SQLException
    {
        ConfigData data = new ConfigData();
        data.setId( rs.getInt( "id" ) );
        data.setModuleId( rs.getInt( "module_id" ) );
        data.setTitle( rs.getString( "title" ) );
        data.setActive( rs.getBoolean( "active" ) );
        data.setLastEdited( rs.getTimestamp( "last_edited" ) );
        data.setUserName( rs.getString( "user_name" ) );
        if( withConfig )
        {
            data.setConfig( rs.getString( "config" ) );
        }
        return data;
    }

    @Override
    public void close()
    {
    }
}
