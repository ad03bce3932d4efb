/*
 * Reads and writes script libraries and script backups on a connection passed in by the caller.
 * close() does nothing and no method commits, so the caller owns the connection and the
 * transaction. Library reads return ScriptLibrary beans, either without code (pureList) or
 * complete with a Revision built from the row's time and user (get). update() stamps the current
 * time and the given user and returns a matching Revision. Backup methods store and fetch copies
 * of any script type, and user ids are turned into names through UserMap.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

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
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.server.util.UserMap;

/**
 * Библиотеки скриптов (script_library) и резервные копии скриптов (script_backup).
 */
public class ScriptLibraryDao
    implements AutoCloseable
{
    private final Connection con;

    public ScriptLibraryDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Библиотеки по имени, без кода.
     */
    public List<ScriptLibrary> pureList()
        throws BGException
    {
        List<ScriptLibrary> result = new ArrayList<>();
        // The code and revision columns are not selected, so each bean's script and revision stay
        // null.
        try( Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( "SELECT id, name, title FROM script_library ORDER BY name" ) )
        {
            while( rs.next() )
            {
                ScriptLibrary library = new ScriptLibrary();
                library.setId( rs.getInt( 1 ) );
                library.setName( rs.getString( 2 ) );
                library.setTitle( rs.getString( 3 ) );
                result.add( library );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    public ScriptLibrary get( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, name, title, script, time_revision, user_id FROM script_library WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                // A missing id throws BGMessageException instead of returning null.
                if( !rs.next() )
                {
                    throw new BGMessageException( "Библиотека не найдена" );
                }
                ScriptLibrary library = new ScriptLibrary();
                library.setId( rs.getInt( 1 ) );
                library.setName( rs.getString( 2 ) );
                library.setTitle( rs.getString( 3 ) );
                library.setScript( rs.getString( 4 ) );
                // The revision reuses the library id as its id. A NULL time_revision gives a null
                // time, and an unknown user id is shown as the number itself.
                library.setRevision( revision( id, rs.getTimestamp( 5 ), rs.getInt( 6 ) ) );
                return library;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public Revision getRevision( int id )
        throws BGException
    {
        // Reads the whole row, code included, only to return its revision, so a missing id throws
        // the same error as get().
        return get( id ).getRevision();
    }

    /**
     * Новая библиотека (id &lt;= 0) или изменение существующей; возвращает её новую версию.
     */
    public Revision update( ScriptLibrary library, int userId )
        throws BGException
    {
        // One timestamp is both stored in the row and placed in the returned Revision, so the two
        // always match.
        Timestamp now = new Timestamp( System.currentTimeMillis() );
        boolean isNew = library.getId() <= 0;
        // The name is set only on insert, so updating an existing library keeps its stored name.
        // Both forms put title, script, time and user at positions 1 to 4; position 5 is the name
        // for an insert and the id for an update.
        String query = isNew
            ? "INSERT INTO script_library SET title=?, script=?, time_revision=?, user_id=?, name=?"
            : "UPDATE script_library SET title=?, script=?, time_revision=?, user_id=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, library.getTitle() );
            ps.setString( 2, library.getScript() );
            ps.setTimestamp( 3, now );
            ps.setInt( 4, userId );
            if( isNew )
            {
                ps.setString( 5, library.getName() );
            }
            else
            {
                ps.setInt( 5, library.getId() );
            }
            ps.executeUpdate();
            // For an insert, the generated key is written back into the bean, so the Revision
            // below carries the new id.
            if( isNew )
            {
                try( ResultSet rs = ps.getGeneratedKeys() )
                {
                    rs.next();
                    library.setId( rs.getInt( 1 ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return revision( library.getId(), now, userId );
    }

    public void delete( int id )
        throws BGException
    {
        // Type 2 selects library backups. They are removed before the library row, on the same
        // connection, and neither delete is committed here.
        execute( "DELETE FROM script_backup WHERE type=2 AND script_id=?", id );
        execute( "DELETE FROM script_library WHERE id=?", id );
    }

    public void backup( ScriptBackup backup, int userId )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO script_backup SET script_id=?, type=?, title=?, comment=?, script=?, time=?, user_id=?" ) )
        {
            ps.setInt( 1, backup.getScriptId() );
            ps.setInt( 2, backup.getType() );
            // A null title is stored as an empty string, while comment and script are passed on as
            // they are.
            ps.setString( 3, backup.getTitle() == null ? "" : backup.getTitle() );
            ps.setString( 4, backup.getComment() );
            ps.setString( 5, backup.getScript() );
            // The backup time is the moment of saving, not the revision time of the copied script.
            ps.setTimestamp( 6, new Timestamp( System.currentTimeMillis() ) );
            ps.setInt( 7, userId );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Копии скрипта, новые первыми.
     */
    public List<ScriptBackup> listBackup( int scriptId, int type )
        throws BGException
    {
        List<ScriptBackup> result = new ArrayList<>();
        // time DESC puts the newest copies first, and id DESC orders copies saved within the same
        // timestamp with the higher id first.
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM script_backup WHERE script_id=? AND type=? ORDER BY time DESC, id DESC" ) )
        {
            ps.setInt( 1, scriptId );
            ps.setInt( 2, type );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    // Each row goes through the name-based mapper below, so the column order of
                    // SELECT * does not matter.
                    result.add( getBackup( rs ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    public ScriptBackup getBackup( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM script_backup WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( !rs.next() )
                {
                    throw new BGMessageException( "Резервная копия не найдена" );
                }
                return getBackup( rs );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void deleteBackup( int id )
        throws BGException
    {
        execute( "DELETE FROM script_backup WHERE id=?", id );
    }

    /**
     * Reads columns by name. id is the backup row's own id, and the script's id goes into
     * scriptId.
     */
    private static ScriptBackup getBackup( ResultSet rs )
        throws SQLException
    {
        ScriptBackup backup = new ScriptBackup();
        backup.setId( rs.getInt( "id" ) );
        backup.setScriptId( rs.getInt( "script_id" ) );
        backup.setType( rs.getInt( "type" ) );
        backup.setTitle( rs.getString( "title" ) );
        backup.setComment( rs.getString( "comment" ) );
        backup.setScript( rs.getString( "script" ) );
        backup.setTimeRevision( new Date( rs.getTimestamp( "time" ).getTime() ) );
        // The stored user id is shown as a name when UserMap knows it, and otherwise as the
        // number.
        backup.setUserName( userName( rs.getInt( "user_id" ) ) );
        return backup;
    }

    private static Revision revision( int id, Timestamp time, int userId )
    {
        Revision revision = new Revision();
        revision.setId( id );
        revision.setTimeRevision( time == null ? null : new Date( time.getTime() ) );
        revision.setUserName( userName( userId ) );
        return revision;
    }

    private static String userName( int userId )
    {
        // For example, user id 17 missing from UserMap yields "17", while a known user yields its
        // getName().
        User user = UserMap.getUser( userId );
        return user != null ? user.getName() : String.valueOf( userId );
    }

    /**
     * Runs a statement with a single int placeholder; the delete methods use it for their id-based
     * deletes.
     */
    private void execute( String query, int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, id );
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
