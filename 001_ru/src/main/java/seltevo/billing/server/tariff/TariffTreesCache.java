/*
 * Holds built tariff trees in one process-wide instance keyed by tree id, so repeated lookups skip
 * the database. getTree builds a missing tree through the caller's TariffTreeBuilder. It stores
 * the result only if no flush happened in the meantime. flush drops one tree and raises a counter
 * that getTree compares against.
 */
package seltevo.billing.server.tariff;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.DefaultTariffTreeNode;

/**
 * Кэш тарифных деревьев процесса по коду дерева.
 */
public class TariffTreesCache
{
    private static final Logger logger = LogManager.getLogger();

    private static final TariffTreesCache cache = new TariffTreesCache();

    private final Map<Integer, List<DefaultTariffTreeNode<?, ?>>> trees = new ConcurrentHashMap<>();

    /**
     * Raised on every flush of any tree; a build that began before a flush is returned but not
     * stored.
     */
    private volatile long flushCount;

    public static TariffTreesCache getCache()
    {
        return cache;
    }

    /**
     * Число деревьев в кэше.
     */
    public String getCacheStatus()
    {
        return String.valueOf( trees.size() );
    }

    /**
     * Корневые узлы дерева: из кэша (useCache) или построенные заново; дерево, которое не строится, - пустое.
     */
    public List<DefaultTariffTreeNode<?, ?>> getTree( int treeId, TariffTreeBuilder builder, boolean useCache )
    {
        List<DefaultTariffTreeNode<?, ?>> result = useCache ? trees.get( treeId ) : null;
        if( result == null )
        {
            // Read before building; if a flush runs during the build the counts differ and the
            // result is not cached, even when a different tree was flushed.
            final long generation = flushCount;
            try
            {
                result = builder.buildTree( treeId );
            }
            catch( BGException e )
            {
                logger.error( e.getMessage(), e );
                // A failed build is not cached, so the next call tries again.
                return List.of();
            }
            if( useCache )
            {
                synchronized( this )
                {
                    if( generation == flushCount )
                    {
                        trees.put( treeId, result );
                    }
                }
            }
        }
        return result;
    }

    /**
     * Дерево изменилось: при следующем обращении оно строится заново.
     */
    public void flush( int treeId )
    {
        synchronized( this )
        {
            // The counter and the removal change under the same lock as the check in getTree, so a
            // store cannot land between them.
            flushCount++;
            trees.remove( treeId );
        }
    }
}
