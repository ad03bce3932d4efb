/*
 * Maps a directory item class to a factory that builds its DAO on the caller's connection, and
 * wraps each DAO so update and delete raise a version counter kept per class and module id.
 * Classes in moduleDirectories take priority and receive the module id; those in directories
 * ignore it. Counters start at 1, live in a static map rather than the database, and rise on each
 * update, delete or modified call; getVersion reads them. newUnmodifiableDirectory puts a
 * read-only view over the same lookup, with an optional cached list.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Function;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupDirectory;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterListItemDirectory;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.AreaDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CityDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CountryDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.QuarterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.server.bean.EntitySpecAttrDao;
import ru.seltevo.oss.kernel.entity.server.bean.EntitySpecDao;

/**
 * Справочники сервера по классу элемента: DAO справочника на соединении вызывающего.
 * Версия справочника растёт при каждом изменении через него; клиент по ней обновляет свой кэш.
 */
public class ServerDirectoryFactory
{
    /**
     * Map.of builds an immutable map and rejects duplicate or null keys at class load, so a new
     * directory class has to be added here in code.
     */
    private static final Map<Class<?>, Function<Connection, Directory<?>>> directories = Map.of(
        Country.class, CountryDao::new,
        City.class, CityDao::new,
        Area.class, AreaDao::new,
        Street.class, StreetDao::new,
        Quarter.class, QuarterDao::new,
        House.class, HouseDao::new,
        EntitySpec.class, EntitySpecDao::new,
        EntitySpecAttr.class, EntitySpecAttrDao::new );

    /**
     * Keys are the class name, a colon and the module id, e.g. Country.class with module 0 gives
     * its full class name followed by ":0"; computeIfAbsent on ConcurrentHashMap creates each
     * counter once even with concurrent callers.
     */
    private static final Map<String, AtomicLong> versions = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <B extends Id> Directory<B> getDirectory( Class<B> type, int moduleId, Connection con )
        throws BGException
    {
        // moduleDirectories is declared further down but is initialised when the class loads,
        // before any call can reach this line; a class found there wins over directories.
        BiFunction<Connection, Integer, Directory<?>> moduleFactory = moduleDirectories.get( type );
        // The lambda captures moduleId so the two-argument module factory fits the one-argument
        // Function.
        Function<Connection, Directory<?>> factory = moduleFactory != null ? c -> moduleFactory.apply( c, moduleId ) : directories.get( type );
        if( factory == null )
        {
            throw new BGException( "Справочник не найден: " + type.getName() );
        }
        // The cast is unchecked and holds only because each map entry builds a DAO for its own key
        // class; wrapping ties every returned directory to the shared counter of this class and
        // module.
        return new VersionedDirectory<>( (Directory<B>)factory.apply( con ), version( type, moduleId ) );
    }

    public static long getVersion( Class<? extends Id> type, int moduleId )
    {
        return version( type, moduleId ).get();
    }

    private static AtomicLong version( Class<?> type, int moduleId )
    {
        // A counter missing from the map starts at 1, so an unchanged directory reports 1 after a
        // restart.
        return versions.computeIfAbsent( type.getName() + ":" + moduleId, key -> new AtomicLong( 1 ) );
    }

    /**
     * Reads pass straight to the DAO; only update and delete touch the counter.
     */
    private static class VersionedDirectory<B extends Id>
        implements Directory<B>
    {
        private final Directory<B> directory;
        private final AtomicLong version;

        VersionedDirectory( Directory<B> directory, AtomicLong version )
        {
            this.directory = directory;
            this.version = version;
        }

        @Override
        public B get( int id )
            throws BGException
        {
            return directory.get( id );
        }

        @Override
        public B get( String titleMask )
            throws BGException
        {
            return directory.get( titleMask );
        }

        @Override
        public List<B> list()
            throws BGException
        {
            return directory.list();
        }

        @Override
        public void update( B item )
            throws BGException
        {
            directory.update( item );
            // Raised only after the DAO returns; if update throws, the version keeps its value.
            version.incrementAndGet();
        }

        @Override
        public int delete( int id )
            throws BGException
        {
            int result = directory.delete( id );
            // Raised whatever count delete returns, 0 included, as long as it does not throw.
            version.incrementAndGet();
            return result;
        }
    }

    /**
     * Справочники, у которых код модуля - ключ набора: у значений параметра-списка это код параметра.
     */
    private static final Map<Class<?>, BiFunction<Connection, Integer, Directory<?>>> moduleDirectories = Map.of(
        ContractParameterGroup.class, ( con, moduleId ) -> new ContractParameterGroupDirectory( con ),
        ContractParameterGroupAttr.class, ( con, moduleId ) -> new ContractParameterGroupAttrDao( con ),
        ContractParameterListItem.class, ( con, pid ) -> new ContractParameterListItemDirectory<>( con, "contract_parameter_type_7_values", pid, ContractParameterListItem::new ),
        ContractParameterMultiListItem.class, ( con, pid ) -> new ContractParameterListItemDirectory<>( con, "contract_parameter_type_multilist_values", pid, ContractParameterMultiListItem::new ) );

    /**
     * Справочник только для чтения; с cache его список читается один раз.
     */
    public static <B extends Id> Directory<B> newUnmodifiableDirectory( Class<B> type, Connection con, int moduleId, boolean cache )
        throws BGException
    {
        // The delegate is the versioned wrapper, but update and delete are blocked below, so this
        // view never raises the version.
        Directory<B> directory = getDirectory( type, moduleId, con );
        return new Directory<B>()
        {
            // Belongs to this one view, so each call of newUnmodifiableDirectory starts with an
            // empty cache.
            private List<B> list;

            @Override
            public B get( int id )
                throws BGException
            {
                // With cache, lookup by id scans the cached list and returns null if absent,
                // without asking the DAO; without cache it delegates.
                if( cache )
                {
                    for( B item : list() )
                    {
                        if( item.getId() == id )
                        {
                            return item;
                        }
                    }
                    return null;
                }
                return directory.get( id );
            }

            @Override
            public B get( String titleMask )
                throws BGException
            {
                // Title lookups always reach the DAO, cache or not.
                return directory.get( titleMask );
            }

            @Override
            public List<B> list()
                throws BGException
            {
                // Without cache every call reads again and overwrites list; with cache the first
                // result is kept for the view's lifetime, so later changes in the table are not
                // seen.
                if( list == null || !cache )
                {
                    list = directory.list();
                }
                return list;
            }

            @Override
            public void update( B item )
            {
                // Both modifiers throw an unchecked exception instead of BGException.
                throw new UnsupportedOperationException( "Справочник только для чтения" );
            }

            @Override
            public int delete( int id )
            {
                throw new UnsupportedOperationException( "Справочник только для чтения" );
            }
        };
    }

    /**
     * Справочник изменён в обход Directory.update/delete (прямым SQL): версия растёт, клиент перечитает его.
     */
    public static void modified( Class<? extends Id> type, int moduleId )
    {
        // Raises the same counter the wrappers use, so getVersion and every wrapper of this class
        // and module see the new value.
        version( type, moduleId ).incrementAndGet();
    }
}
