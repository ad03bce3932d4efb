package seltevo.billing.server.tariff;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Кэш тарифных деревьев процесса по коду дерева.
 */
public class TariffTreesCache
{
    private static final TariffTreesCache cache = new TariffTreesCache();

    private final Map<Integer, Object> trees = new ConcurrentHashMap<>();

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
}
