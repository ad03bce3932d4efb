/*
 * Process-wide cache and loader of dynamic classes, reached through a static instance that outside
 * code sets. loadClass answers from the loadedClasses map first, otherwise through a
 * DatabaseClassLoader created lazily. flushLoadedClassCache clears the map and drops that loader,
 * so the next load uses a fresh loader and can pick up recompiled bytecode under the same name.
 * Subclasses register listeners in addListeners, which the constructor calls; a failure there is
 * only logged and the object is still built.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Менеджер динамических классов: загруженные классы хранятся в кэше до перекомпиляции.
 */
public abstract class DynamicClassManager
{
    protected static final Logger logger = LogManager.getLogger();

    /**
     * Null until setInstance is called, and getInstance returns whatever was last set.
     */
    private static volatile DynamicClassManager instance;

    protected final ClassLoader parentClassLoader;

    private final Map<String, Class<?>> loadedClasses = new ConcurrentHashMap<>();

    /** загрузчик классов из БД, новый после сброса кэша */
    private volatile DatabaseClassLoader classLoader;

    public DynamicClassManager( ClassLoader parentClassLoader )
    {
        this.parentClassLoader = parentClassLoader;
        try
        {
            addListeners();
        }
        catch( BGException e )
        {
            logger.error( e.getMessage(), e );
        }
    }

    public static DynamicClassManager getInstance()
    {
        return instance;
    }

    public static void setInstance( DynamicClassManager manager )
    {
        instance = manager;
    }

    protected abstract void addListeners()
        throws BGException;

    /**
     * Класс из кэша, иначе из БД или из родительского загрузчика.
     */
    public Class<?> loadClass( String name )
        throws BGException
    {
        Class<?> result = loadedClasses.get( name );
        if( result != null )
        {
            return result;
        }

        // The loader is read once into a local so a concurrent flush cannot swap it mid-call. Two
        // threads may each create a loader here, and the last assignment wins.
        DatabaseClassLoader loader = classLoader;
        if( loader == null )
        {
            loader = classLoader = new DatabaseClassLoader( parentClassLoader );
        }

        try
        {
            result = loader.loadClass( name );
        }
        catch( ClassNotFoundException | LinkageError e )
        {
            throw new BGException( "Класс " + name + " не найден: " + e.getMessage(), e );
        }

        // The class is cached only if no flush replaced the loader in the meantime. A class from a
        // discarded loader is still returned to this caller but never stored.
        synchronized( this )
        {
            if( classLoader == loader )
            {
                addLoadedClass( name, result );
            }
        }
        return result;
    }

    public void addLoadedClass( String name, Class<?> clazz )
    {
        loadedClasses.put( name, clazz );
    }

    public synchronized void flushLoadedClassCache()
    {
        loadedClasses.clear();
        classLoader = null;
    }
}
