package seltevo.billing.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;

/**
 * Кэш документов клиента по ключу.
 */
public class CacheManagerClient
{
    private static final CacheManagerClient instance = new CacheManagerClient();

    private final Map<String, Document> documents = new ConcurrentHashMap<>();

    public static CacheManagerClient getCacheManager()
    {
        return instance;
    }

    /**
     * A non-null document is stored under the key and returned; with null the stored one is
     * returned.
     */
    public Document getDocument( Document doc, String key )
    {
        if( doc != null )
        {
            documents.put( key, doc );
            return doc;
        }
        return documents.get( key );
    }
}
