/*
 * Manages dynamic classes in two stores: source files under the scripts directory, and compiled
 * bytes with implemented interfaces in the dynamic_class and dynamic_class_interface tables. The
 * static methods map a class name to a file path and write, back up, restore or delete sources;
 * they use only the filesystem. The instance methods use the caller's connection to list, upsert
 * and delete class bytes and interface rows. Backup files use the same path plus ".bak", which is
 * why getDynamicClasses skips that suffix. Both tables are keyed by class_name, so deletes touch
 * interfaces first and then classes.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.bean;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Pair;

/**
 * Динамические классы: исходные коды - файлы каталога скриптов, байт-код и интерфейсы классов -
 * в таблицах dynamic_class и dynamic_class_interface.
 */
public class DynamicCodeDao
    implements AutoCloseable
{
    /**
     * Appended to the full source path, e.g. scripts/a/b/C.java becomes scripts/a/b/C.java.bak.
     */
    private static final String BACKUP_SUFFIX = ".bak";

    /**
     * Owned by the caller; close never closes it.
     */
    private final Connection con;

    public DynamicCodeDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Каталог исходных кодов: параметр dynamic.scripts.dir, по умолчанию scripts в каталоге сервера.
     */
    public static String getScriptsDir()
    {
        // The setting is read on every call, so a changed value takes effect without a restart.
        return Setup.getSetup().get( "dynamic.scripts.dir", ServerUtils.getServerHome() + File.separator + "scripts" );
    }

    /**
     * Файл исходного кода: a.b.C - a/b/C.java, a.b:file.xml - a/b/file.xml.
     */
    public static File getClassFile( String className )
    {
        // Java names turn each dot into a directory level, so a.b.C maps to scripts/a/b/C.java.
        if( DynamicClass.isJavaSource( className ) )
        {
            return new File( getScriptsDir(), className.replace( '.', File.separatorChar ) + ".java" );
        }
        // A non-Java name must contain a colon: the part before the first colon becomes
        // directories and the rest is the file name taken as is.
        int pos = className.indexOf( ':' );
        return new File( new File( getScriptsDir(), className.substring( 0, pos ).replace( '.', File.separatorChar ) ),
                         className.substring( pos + 1 ) );
    }

    public static void updateClassSource( String className, String source )
        throws BGException
    {
        try
        {
            Path file = getClassFile( className ).toPath();
            // "a.b:" - папка
            if( className.endsWith( ":" ) )
            {
                // A name ending in a colon only ensures its directory exists, and the source
                // argument is ignored.
                Files.createDirectories( file );
                return;
            }
            // Missing package directories are created first, and writeString then creates or
            // truncates the file and writes the source as UTF-8.
            Files.createDirectories( file.getParent() );
            Files.writeString( file, source, StandardCharsets.UTF_8 );
        }
        catch( IOException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Переименовывает файл в резервную копию.
     */
    public static void backupAndDelete( String className )
        throws BGException
    {
        // The source file is replaced by its .bak twin, and any older backup is overwritten; the
        // move does nothing if the source is missing.
        move( getClassFile( className ), getBackupFile( className ) );
    }

    public static void restoreSourcesFromBackup( String className )
        throws BGException
    {
        // Reverses backupAndDelete by moving the .bak file back over the current source, and it
        // does nothing if there is no backup.
        move( getBackupFile( className ), getClassFile( className ) );
    }

    public static void deleteSourcesBackup( String className )
        throws BGException
    {
        try
        {
            // Having no backup to delete is not an error.
            Files.deleteIfExists( getBackupFile( className ).toPath() );
        }
        catch( IOException e )
        {
            throw new BGException( e );
        }
    }

    private static File getBackupFile( String className )
    {
        return new File( getClassFile( className ).getPath() + BACKUP_SUFFIX );
    }

    private static void move( File from, File to )
        throws BGException
    {
        try
        {
            // A missing source is skipped quietly, so backup and restore can be called for a name
            // that has no file.
            if( from.exists() )
            {
                Files.move( from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING );
            }
        }
        catch( IOException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Файлы каталога скриптов, кроме резервных копий, по имени.
     */
    public List<DynamicClass> getDynamicClasses()
        throws BGException
    {
        // A missing scripts directory gives an empty list instead of an error.
        Path root = new File( getScriptsDir() ).toPath();
        if( !Files.isDirectory( root ) )
        {
            return new ArrayList<>();
        }

        try( Stream<Path> files = Files.walk( root ) )
        {
            List<DynamicClass> result = new ArrayList<>();
            // Files.walk also yields directories, and the filter keeps only regular files; sorting
            // by path makes the order stable between calls.
            for( Path file : files.filter( Files::isRegularFile ).sorted().collect( Collectors.toList() ) )
            {
                String fileName = file.getFileName().toString();
                // The parent path relative to the root becomes the package with dots, e.g.
                // root/a/b gives "a.b"; files right in the root give an empty package.
                String pkg = root.relativize( file.getParent() ).toString().replace( File.separatorChar, '.' );
                if( fileName.endsWith( BACKUP_SUFFIX ) )
                {
                    continue;
                }
                if( fileName.endsWith( ".java" ) )
                {
                    String name = fileName.substring( 0, fileName.length() - ".java".length() );
                    // For example, a/b/C.java becomes "a.b.C", and C.java in the root becomes "C";
                    // kind 0 marks .java files.
                    result.add( new DynamicClass( pkg.isEmpty() ? name : pkg + "." + name, 0 ) );
                }
                else
                {
                    // Other files get kind 1 and the name "package:file", e.g. a/b/x.xml gives
                    // "a.b:x.xml", which getClassFile maps back to the same path; a root-level
                    // file gives ":x.xml".
                    result.add( new DynamicClass( pkg + ":" + fileName, 1 ) );
                }
            }
            return result;
        }
        catch( IOException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Имена загруженных в БД классов, реализующих интерфейс.
     */
    public List<String> getActualClassesByInterface( String ifaceName )
        throws BGException
    {
        // The join keeps an interface row only while its class still has bytes in dynamic_class;
        // results are sorted by class name.
        String query = "SELECT i.class_name FROM dynamic_class_interface AS i"
            + " INNER JOIN dynamic_class AS c ON c.class_name=i.class_name"
            + " WHERE i.interface_name=? ORDER BY i.class_name";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setString( 1, ifaceName );
            List<String> result = new ArrayList<>();
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( rs.getString( 1 ) );
                }
            }
            return result;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void clearTables()
        throws BGException
    {
        try( Statement st = con.createStatement() )
        {
            // DELETE, а не TRUNCATE: очистка остаётся в транзакции перекомпиляции
            st.executeUpdate( "DELETE FROM dynamic_class_interface" );
            // Interface rows are removed before class rows, the same order deleteClassFromDb uses.
            st.executeUpdate( "DELETE FROM dynamic_class" );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void updateClassData( String className, byte[] data, long lastModified )
        throws BGException
    {
        // An upsert: a second save of the same class_name updates data and last_modified, provided
        // class_name has a unique key.
        String query = "INSERT INTO dynamic_class SET class_name=?, data=?, last_modified=?"
            + " ON DUPLICATE KEY UPDATE data=?, last_modified=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setString( 1, className );
            ps.setBytes( 2, data );
            ps.setLong( 3, lastModified );
            // The UPDATE clause has its own placeholders, so data and time are bound a second
            // time.
            ps.setBytes( 4, data );
            ps.setLong( 5, lastModified );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Записывает все интерфейсы класса, его суперклассов и суперинтерфейсов.
     */
    public void updateClassInterfaces( Class<?> clazz )
        throws BGException
    {
        Set<String> interfaces = new LinkedHashSet<>();
        // Walks up the superclass chain, so interfaces declared only on a parent class are
        // recorded for the subclass as well.
        for( Class<?> c = clazz; c != null; c = c.getSuperclass() )
        {
            addInterfaces( c, interfaces );
        }

        try( PreparedStatement delete = con.prepareStatement( "DELETE FROM dynamic_class_interface WHERE class_name=?" );
             PreparedStatement insert = con.prepareStatement( "INSERT INTO dynamic_class_interface SET class_name=?, interface_name=?" ) )
        {
            // Old rows for the class are removed first, so an interface it no longer implements
            // disappears; a class with no interfaces ends up with no rows.
            delete.setString( 1, clazz.getName() );
            delete.executeUpdate();

            // The class name is bound once and stays in place while only the interface parameter
            // changes on each insert.
            insert.setString( 1, clazz.getName() );
            for( String iface : interfaces )
            {
                insert.setString( 2, iface );
                insert.executeUpdate();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    private static void addInterfaces( Class<?> clazz, Set<String> result )
    {
        for( Class<?> iface : clazz.getInterfaces() )
        {
            if( result.add( iface.getName() ) )
            {
                addInterfaces( iface, result );
            }
        }
    }

    /**
     * Байт-код всех классов: имя и данные.
     */
    public List<Pair<String, byte[]>> getClassData()
        throws BGException
    {
        try( Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( "SELECT class_name, data FROM dynamic_class ORDER BY class_name" ) )
        {
            List<Pair<String, byte[]>> result = new ArrayList<>();
            while( rs.next() )
            {
                // All class bytes are loaded into memory at once, sorted by name.
                result.add( new Pair<>( rs.getString( 1 ), rs.getBytes( 2 ) ) );
            }
            return result;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Байт-код класса или null.
     */
    public byte[] getClassData( String className )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT data FROM dynamic_class WHERE class_name=?" ) )
        {
            ps.setString( 1, className );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Returns null when the class has no stored bytes.
                return rs.next() ? rs.getBytes( 1 ) : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Удаляет класс и его вложенные классы (имя$...).
     */
    public void deleteClassFromDb( String className )
        throws BGException
    {
        for( String table : new String[] { "dynamic_class_interface", "dynamic_class" } )
        {
            // LOCATE(..)=1 is a prefix test, so for "a.B" it removes "a.B", "a.B$1" and
            // "a.B$Inner" but not "a.BC".
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE class_name=? OR LOCATE(?, class_name)=1" ) )
            {
                ps.setString( 1, className );
                ps.setString( 2, className + "$" );
                // Each table uses its own statement, and a failure on the interface table stops
                // the loop before the class table is touched.
                ps.executeUpdate();
            }
            catch( SQLException e )
            {
                throw new BGException( e );
            }
        }
    }

    /**
     * Empty; the borrowed connection stays open.
     */
    @Override
    public void close()
    {
    }
}
