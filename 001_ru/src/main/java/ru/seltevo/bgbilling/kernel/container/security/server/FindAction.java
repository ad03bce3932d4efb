/*
 * Maps an incoming call to a ModuleAction by searching per-module XML dictionaries in the
 * "actions" directory. The call is either a web-service operation or an XML request described by
 * its parameters. find walks the given module ids in order and turns each one into a file base
 * name through getName. For each module it reads the ".custom.xml" file before the plain ".xml",
 * so a custom entry wins over a stock one. Parsed files are kept in a shared map keyed by path and
 * are parsed again whenever the file's modification time changes.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Поиск запроса в справочнике действий: файлы actions/&lt;имя&gt;.xml и actions/&lt;имя&gt;.custom.xml
 * ядра ("0" - kernel), модуля (его код) или плагина ("p&lt;UID&gt;").
 * Метод веб-сервиса - элемент с атрибутами name (интерфейс без пакета) и operation (метод);
 * XML-действие - элемент с атрибутом mask "параметр=значение;..." (все параметры запроса должны совпасть).
 */
public class FindAction
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Keyed by the file path string and shared by all callers; the concurrent map lets parallel
     * requests read and replace entries.
     */
    private static final Map<String, Dictionary> dictionaries = new ConcurrentHashMap<>();

    /**
     * Первое подходящее действие из справочников модулей moduleIds (по порядку) или null.
     * Для метода веб-сервиса задаются service и operation, для XML-действия - параметры запроса.
     */
    public static ModuleAction find( String[] moduleIds, String service, String operation, Map<String, String> requestMap )
    {
        // Module order decides the result: the first module with a matching entry wins, and the
        // dictionaries of later modules are not read.
        for( String moduleId : moduleIds )
        {
            String name = getName( moduleId );
            if( name == null )
            {
                // A module id that resolves to no kernel, plugin or module name is skipped rather
                // than ending the search.
                continue;
            }
            for( String file : new String[] { name + ".custom.xml", name + ".xml" } )
            {
                // An unreadable or absent file yields an empty list, so a missing custom file only
                // costs a canRead check.
                for( Entry entry : getDictionary( new File( "actions", file ) ) )
                {
                    if( matches( entry, service, operation, requestMap ) )
                    {
                        // The returned action carries the queried module id, not anything read
                        // from the file.
                        return new ModuleAction( moduleId, entry.id, entry.title );
                    }
                }
            }
        }
        return null;
    }

    /**
     * An entry with a non-blank mask is an XML-action entry and is checked only against
     * requestMap; service and operation are ignored for it. An entry without a mask is compared
     * exactly on name and operation.
     */
    private static boolean matches( Entry entry, String service, String operation, Map<String, String> requestMap )
    {
        String mask = entry.mask;
        if( Utils.notBlankString( mask ) )
        {
            if( requestMap == null )
            {
                return false;
            }
            // Every "key=value" pair must be present in the request with an equal value, and extra
            // request parameters are ignored. For example, mask "action=Get; mid = 3" matches a
            // request with action=Get and mid=3, because both key and value of the mask are
            // trimmed.
            for( String pair : mask.split( ";" ) )
            {
                String[] keyValue = pair.split( "=", 2 );
                // A pair without "=" fails the whole mask. The limit of 2 keeps any further "=" in
                // the value, so "q=a=b" requires q to equal "a=b"; the request value itself is not
                // trimmed.
                if( keyValue.length < 2 || !keyValue[1].trim().equals( requestMap.get( keyValue[0].trim() ) ) )
                {
                    return false;
                }
            }
            return true;
        }
        // A null service or operation never matches a service entry.
        return service != null && service.equals( entry.name ) && operation != null && operation.equals( entry.operation );
    }

    /**
     * Имя файла справочника модуля или null, если модуль не найден.
     */
    private static String getName( String moduleId )
    {
        if( "0".equals( moduleId ) )
        {
            return "kernel";
        }
        // Plugin ids are "p" followed by the plugin UID, and the dictionary name is the key of the
        // matching entry, found by a linear scan. A "p" id with no matching plugin returns null
        // and is not tried as a numeric module id.
        if( moduleId != null && moduleId.startsWith( "p" ) )
        {
            for( Map.Entry<String, BGPluginServer> e : BGPluginManagerServer.getManager().getPluginsMap().entrySet() )
            {
                if( moduleId.equals( "p" + e.getValue().getPluginUID() ) )
                {
                    return e.getKey();
                }
            }
            return null;
        }
        // Any other id is parsed as a number, and an unparsable one becomes -1 before the cache
        // lookup; if no module is found, the result is null.
        BGModule module = ModuleCache.getInstance().getModule( Utils.parseInt( moduleId, -1 ) );
        return module != null ? module.getName() : null;
    }

    /**
     * Действия и сервисы файла; файл перечитывается, когда он изменён.
     */
    private static List<Entry> getDictionary( File file )
    {
        if( !file.canRead() )
        {
            return List.of();
        }
        Dictionary dictionary = dictionaries.get( file.getPath() );
        // Any change of modification time, forward or back, triggers a reload. Two threads may
        // reload the same file at once; each builds its own list, and the later put replaces the
        // earlier one.
        if( dictionary == null || dictionary.lastModified != file.lastModified() )
        {
            dictionary = new Dictionary( file.lastModified(), load( file ) );
            dictionaries.put( file.getPath(), dictionary );
        }
        return dictionary.elements;
    }

    private static List<Entry> load( File file )
    {
        List<Entry> result = new ArrayList<>();
        try( Reader reader = new InputStreamReader( new FileInputStream( file ), StandardCharsets.UTF_8 ) )
        {
            Document document = XMLUtils.parseDocument( new InputSource( reader ) );
            if( document != null )
            {
                // Action and service elements at any depth become entries. Attributes that are
                // absent come back from getAttribute as empty strings, and a missing or
                // non-numeric id becomes 0.
                for( Element element : XMLUtils.selectElements( document, "//action | //service" ) )
                {
                    result.add( new Entry( Utils.parseInt( element.getAttribute( "id" ), 0 ), element.getAttribute( "title" ),
                        element.getAttribute( "mask" ), element.getAttribute( "name" ), element.getAttribute( "operation" ) ) );
                }
            }
            return result;
        }
        catch( IOException e )
        {
            // The returned list, empty or partial, is cached by getDictionary like a good result
            // and stays until the file's modification time changes.
            logger.error( file + ": " + e.getMessage(), e );
            return result;
        }
    }

    /**
     * Entries of one parsed file together with the modification time they were read at.
     */
    private static class Dictionary
    {
        final long lastModified;
        final List<Entry> elements;

        Dictionary( long lastModified, List<Entry> elements )
        {
            this.lastModified = lastModified;
            this.elements = elements;
        }
    }

    /**
     * One action or service element: mask is set for XML actions, and name and operation for
     * web-service methods.
     */
    private static class Entry
    {
        final int id;
        final String title;
        final String mask;
        final String name;
        final String operation;

        Entry( int id, String title, String mask, String name, String operation )
        {
            this.id = id;
            this.title = title;
            this.mask = mask;
            this.name = name;
            this.operation = operation;
        }
    }
}
