/*
 * Base for permission checks. User id 1 is treated as the admin. A map of module and plugin names,
 * keyed by directory code, is reloaded on each ModulesChangedEvent. Static helpers flatten request
 * parameters and read access rules written as "code:read:write".
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Основа проверки прав: суперпользователь, названия модулей для сообщений, параметры запроса,
 * правила доступа к параметрам в наборах прав ("код:чтение:запись").
 */
public abstract class AbstractPermissionChecker
{
    /**
     * Первый администратор: его права не проверяются.
     */
    public static final int ADMIN_USER_ID = 1;

    /**
     * Available to subclasses; not read in this class.
     */
    protected final Setup setup;

    /**
     * Код модуля в справочнике действий ("0", "&lt;id&gt;", "p&lt;UID&gt;") - его название.
     */
    protected final Map<String, String> modulePluginMap = new ConcurrentHashMap<>();

    protected AbstractPermissionChecker( Setup setup )
    {
        this.setup = setup;
        // Loads once here. If listener registration fails, the error is logged and the map stays
        // as first loaded.
        loadModulePluginMap();
        try
        {
            EventProcessor.getInstance().addListener( (ModulesChangedEvent e, EventListenerContext ctx) -> loadModulePluginMap(), ModulesChangedEvent.class );
        }
        catch( BGException e )
        {
            LogManager.getLogger().error( e.getMessage(), e );
        }
    }

    private void loadModulePluginMap()
    {
        Map<String, String> map = new HashMap<>();
        // Code "0" is the kernel; module ids and "p"-prefixed plugin UIDs follow.
        map.put( "0", "Ядро" );
        for( BGModule module : ModuleCache.getInstance().getModulesList() )
        {
            map.put( String.valueOf( module.getId() ), module.getTitle() );
        }
        for( BGPluginServer plugin : BGPluginManagerServer.getManager().getPluginsMap().values() )
        {
            map.put( "p" + plugin.getPluginUID(), plugin.getName() );
        }
        // Replaces in place instead of clearing first, so concurrent readers never see an empty
        // map. retainAll then drops modules and plugins that are gone.
        modulePluginMap.putAll( map );
        modulePluginMap.keySet().retainAll( map.keySet() );
    }

    public static boolean isAdmin( int userId )
    {
        // Only the single fixed id counts as admin.
        return userId == ADMIN_USER_ID;
    }

    /**
     * Параметры запроса: имя - первое значение.
     */
    public static Map<String, String> getRequestMap( HttpServletRequest req )
    {
        Map<String, String> result = new HashMap<>();
        Enumeration<String> names = req.getParameterNames();
        while( names.hasMoreElements() )
        {
            String name = names.nextElement();
            // getParameter gives the first value, so the other values of a repeated parameter are
            // dropped.
            result.put( name, req.getParameter( name ) );
        }
        return result;
    }

    /**
     * Правило чтения параметра id в правилах "код:чтение:запись": 0 - не задано, 1 - разрешено, 2 - запрещено.
     */
    public static int getReadRule( List<String> rules, int id )
    {
        return getRule( rules, id, 1 );
    }

    /**
     * Правило записи параметра id в правилах "код:чтение:запись": 0 - не задано, 1 - разрешено, 2 - запрещено.
     */
    public static int getWriteRule( List<String> rules, int id )
    {
        return getRule( rules, id, 2 );
    }

    private static int getRule( List<String> rules, int id, int index )
    {
        if( rules != null )
        {
            for( String rule : rules )
            {
                // "12:1:2" splits into 12, 1 and 2, giving read rule 1 and write rule 2 for id 12.
                // "12:1" has no write part, so the search goes on to later rules. The first rule
                // with enough parts wins.
                String[] parts = rule.split( ":" );
                if( parts.length > index && Utils.parseInt( parts[0].trim(), -1 ) == id )
                {
                    // The code is parsed with fallback -1 and the value with fallback 0, so a
                    // non-numeric value reads as not set.
                    return Utils.parseInt( parts[index].trim(), 0 );
                }
            }
        }
        return 0;
    }
}
