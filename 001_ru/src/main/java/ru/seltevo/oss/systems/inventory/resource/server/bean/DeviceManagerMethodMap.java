/*
 * Lists the methods of a device manager class that is named by the caller. Only public instance
 * methods declared on that class itself are listed, sorted by name, each with its name and full
 * signature. The singleton caches one list per loaded Class object, so a class reloaded by the
 * dynamic class manager gets a new entry.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceManagerMethod;

/**
 * Методы классов менеджеров устройств: открытые методы, объявленные самим классом, по имени класса.
 */
public class DeviceManagerMethodMap
{
    private static final DeviceManagerMethodMap instance = new DeviceManagerMethodMap();

    /**
     * The cache is keyed by Class rather than by name. A recompiled class is a different Class
     * object, so it misses the cache. ConcurrentHashMap lets callers use the cache concurrently.
     */
    private final Map<Class<?>, List<DeviceManagerMethod>> methods = new ConcurrentHashMap<>();

    public static DeviceManagerMethodMap getInstance()
    {
        return instance;
    }

    /**
     * Класс загружается менеджером динамических классов, поэтому после перекомпиляции список строится заново.
     */
    public List<DeviceManagerMethod> getMethodList( String className )
        throws BGException
    {
        Class<?> clazz;
        try
        {
            clazz = DynamicClassManager.getInstance().loadClass( className );
        }
        catch( Exception e )
        {
            // Any exception from loading is wrapped together with the class name.
            throw new BGException( "Класс менеджера устройства не найден: " + className, e );
        }
        // The cached list made by toList() is unmodifiable. Each caller therefore gets its own
        // ArrayList copy, which it can change without touching the cache.
        return new ArrayList<>( methods.computeIfAbsent( clazz, key -> Arrays.stream( key.getDeclaredMethods() )
            .filter( method -> Modifier.isPublic( method.getModifiers() ) && !Modifier.isStatic( method.getModifiers() ) )
            .sorted( Comparator.comparing( Method::getName ) ).map( method -> {
                DeviceManagerMethod result = new DeviceManagerMethod();
                result.setName( method.getName() );
                // toGenericString gives the modifiers, generic return type, name, parameter types
                // and throws clause.
                result.setDescription( method.toGenericString() );
                return result;
            } ).toList() ) );
    }
}
