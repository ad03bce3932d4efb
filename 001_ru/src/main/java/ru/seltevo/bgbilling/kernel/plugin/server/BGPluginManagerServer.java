/*
 * Keeps one shared registry of server plugins, loaded from installed_modules rows of type
 * "plugin". Nothing is held until init() runs. init() clears both collections, records each plugin
 * by name in name order, and tries to create an instance of the class named by the plugin's server
 * package plus ".Plugin". Created instances become entry points that getInvokeables() filters by
 * interface type, such as GetIndexPoint or OnDestroyServer.
 */
package ru.seltevo.bgbilling.kernel.plugin.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.common.Utils;

/**
 * Плагины, установленные для указанной части системы (installed_modules с type='plugin').
 * Точки входа плагина - класс &lt;пакет сервера&gt;.Plugin, если он есть.
 */
public class BGPluginManagerServer
{
    private static final Logger logger = LogManager.getLogger();

    private static final BGPluginManagerServer manager = new BGPluginManagerServer();

    /**
     * Keyed by plugin name, with insertion order keeping the SQL name order. A duplicate name
     * replaces the earlier plugin here, while both instances stay in invokeables.
     */
    private final Map<String, BGPluginServer> pluginsMap = new LinkedHashMap<>();
    private final List<Object> invokeables = new ArrayList<>();

    public static BGPluginManagerServer getManager()
    {
        return manager;
    }

    public synchronized void init( Connection con, String part )
        throws SQLException
    {
        // Clearing first makes a repeated init() a full reload rather than an addition to the
        // earlier contents.
        pluginsMap.clear();
        invokeables.clear();
        try( PreparedStatement ps = con.prepareStatement( "SELECT name, pack_server, uid FROM installed_modules WHERE type=? ORDER BY name" ) )
        {
            ps.setString( 1, "plugin" );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    BGPluginServer plugin = new BGPluginServer( rs.getString( 1 ), rs.getString( 2 ) );
                    plugin.setPluginUID( rs.getInt( 3 ) );
                    pluginsMap.put( plugin.getName(), plugin );
                    // A null result means the plugin has no entry point, but the plugin itself
                    // stays in pluginsMap.
                    Object invokeable = Utils.newInstance( plugin.getPackServer() + ".Plugin", Object.class );
                    if( invokeable != null )
                    {
                        invokeables.add( invokeable );
                    }
                }
            }
        }
        // part is used only in this log line.
        logger.info( "Plugins for " + part + ": " + pluginsMap.keySet() );
    }

    public Map<String, BGPluginServer> getPluginsMap()
    {
        // Returns the internal map itself, so a later init() empties and refills the same object
        // the caller holds.
        return pluginsMap;
    }

    /**
     * Точки входа плагинов, реализующие type.
     */
    public synchronized <T> List<T> getInvokeables( Class<T> type, boolean onlyFirst )
    {
        List<T> result = new ArrayList<>();
        for( Object invokeable : invokeables )
        {
            if( type.isInstance( invokeable ) )
            {
                result.add( type.cast( invokeable ) );
                // With onlyFirst the list holds at most one element, the first matching instance
                // in load order. With no match the list is empty.
                if( onlyFirst )
                {
                    break;
                }
            }
        }
        return result;
    }
}
