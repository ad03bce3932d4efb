/*
 * Singleton cache of installed components and module instances read from the database, with each
 * instance linked to its installed component by name. reload rebuilds both lists and replaces the
 * fields only after both queries finish, and getInstance runs it once on first use. Lookups scan
 * the lists linearly, and getApplicationModule instantiates a component's server Module class by
 * reflection.
 */
package ru.seltevo.bgbilling.kernel.module.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import seltevo.billing.server.ApplicationModule;

/**
 * Установленные компоненты (таблица installed_modules) и экземпляры модулей (таблица module).
 */
public class ModuleCache
{
    private static final Logger logger = LogManager.getLogger();

    private static ModuleCache instance;

    /**
     * These start as empty immutable lists and reload only assigns new lists, so the getters never
     * return null, even after a failed load.
     */
    private List<BGInstalledModule> installedModules = Collections.emptyList();
    private List<BGModule> modules = Collections.emptyList();

    public static synchronized ModuleCache getInstance()
    {
        if( instance == null )
        {
            instance = new ModuleCache();
            // Loads the data under the class lock before the instance is returned, so no caller
            // sees an unloaded cache; if the load fails, the lists stay empty.
            instance.reload();
        }
        return instance;
    }

    /**
     * Перечитать компоненты и модули из базы.
     */
    public synchronized void reload()
    {
        try( Connection con = Setup.getSetup().getDBConnectionFromPool();
             Statement st = con.createStatement() )
        {
            // Maps each name to its installed component so every module row finds its component in
            // one lookup; if two rows share a name, the later one wins.
            Map<String, BGInstalledModule> byName = new HashMap<>();
            List<BGInstalledModule> installed = new ArrayList<>();
            try( ResultSet rs = st.executeQuery( "SELECT name, title, type, version, pack_server, pack_client, uid FROM installed_modules ORDER BY name" ) )
            {
                while( rs.next() )
                {
                    BGInstalledModule module = new BGInstalledModule();
                    module.setName( rs.getString( 1 ) );
                    module.setTitle( rs.getString( 2 ) );
                    module.setType( rs.getString( 3 ) );
                    module.setVersion( rs.getString( 4 ) );
                    module.setPackageServer( rs.getString( 5 ) );
                    module.setPackageClient( rs.getString( 6 ) );
                    module.setId( rs.getInt( 7 ) );
                    installed.add( module );
                    byName.put( module.getName(), module );
                }
            }
            List<BGModule> list = new ArrayList<>();
            try( ResultSet rs = st.executeQuery( "SELECT id, name, title FROM module ORDER BY id" ) )
            {
                while( rs.next() )
                {
                    BGModule module = new BGModule();
                    module.setId( rs.getInt( 1 ) );
                    module.setName( rs.getString( 2 ) );
                    module.setTitle( rs.getString( 3 ) );
                    // A module whose name matches no installed component gets null here.
                    module.setInstalledModule( byName.get( module.getName() ) );
                    list.add( module );
                }
            }
            installedModules = installed;
            modules = list;
        }
        catch( SQLException e )
        {
            // Logs and swallows the error, so callers of reload cannot tell it failed and keep the
            // previous lists.
            logger.error( e.getMessage(), e );
        }
    }

    public List<BGInstalledModule> getInstalledModulesList()
    {
        // Returns the list the cache holds; a later reload assigns a different list, so callers
        // keep the old snapshot.
        return installedModules;
    }

    public List<BGModule> getModulesList()
    {
        return modules;
    }

    /**
     * Linear scan by id; returns null when no module has that id.
     */
    public BGModule getModule( int id )
    {
        for( BGModule module : modules )
        {
            if( module.getId() == id )
            {
                return module;
            }
        }
        return null;
    }

    /**
     * Класс &lt;пакет сервера&gt;.Module установленного модуля, если он ApplicationModule.
     */
    public ApplicationModule getApplicationModule( String name )
    {
        // Uses the first installed component whose name equals the argument; for packageServer
        // "a.b" it asks Utils.newInstance for class "a.b.Module" typed as ApplicationModule, and
        // it returns null when no name matches.
        for( BGInstalledModule module : installedModules )
        {
            if( module.getName().equals( name ) )
            {
                return Utils.newInstance( module.getPackageServer() + ".Module", ApplicationModule.class );
            }
        }
        return null;
    }

    /**
     * Сбросить отметку "установлен при этом запуске" у всех компонентов.
     */
    public static void removeModuleInstalledFlag( Connection con )
    {
        // Resets flagged rows through the caller's connection, which this method does not close;
        // errors are logged, not thrown.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE installed_modules SET just_installed=0 WHERE just_installed=?" ) )
        {
            ps.setInt( 1, 1 );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            logger.error( e.getMessage(), e );
        }
    }
}
