/*
 * Process-wide cache of the domain table, built on the first getInstance call and dropped by
 * reset. It maps each domain id to its parent id, and each parent id to its direct child ids, so
 * getChildren answers without a query.
 */
package ru.seltevo.oss.kernel.directories.domain.server;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Дерево доменов в памяти (таблица domain): родитель и дочерние домены каждого.
 */
public class DomainRuntimeMap
{
    /**
     * Volatile so that the unsynchronized first null check sees a fully published map.
     */
    private static volatile DomainRuntimeMap instance;

    private final Map<Integer, Integer> parents = new HashMap<>();
    private final Map<Integer, List<Integer>> children = new HashMap<>();

    public static DomainRuntimeMap getInstance( ConnectionSet connectionSet )
        throws BGException
    {
        if( instance == null )
        {
            synchronized( DomainRuntimeMap.class )
            {
                if( instance == null )
                {
                    // The map is loaded completely before it is assigned to instance, so other
                    // threads never see a half-filled tree.
                    DomainRuntimeMap map = new DomainRuntimeMap();
                    // If loading throws, instance stays null and the next call tries again.
                    map.load( connectionSet );
                    instance = map;
                }
            }
        }
        return instance;
    }

    /**
     * Сбрасывает дерево после изменения доменов: следующий getInstance читает таблицу domain заново.
     */
    public static void reset()
    {
        // Existing holders of the old instance keep the old data; only later getInstance calls
        // reload.
        instance = null;
    }

    private void load( ConnectionSet connectionSet )
        throws BGException
    {
        try( Statement st = connectionSet.getConnection().createStatement();
             ResultSet rs = st.executeQuery( "SELECT id, parent_id FROM domain" ) )
        {
            while( rs.next() )
            {
                parents.put( rs.getInt( 1 ), rs.getInt( 2 ) );
                // Children are keyed by parent_id, so top-level domains (parent 0) are listed
                // under key 0. getChildren(0) returns them.
                children.computeIfAbsent( rs.getInt( 2 ), k -> new ArrayList<>() ).add( rs.getInt( 1 ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public List<Integer> getChildren( int domainId )
    {
        // An id with no children gets an empty immutable list. For an id that has children, the
        // cache's own list is returned, not a copy.
        return children.getOrDefault( domainId, Collections.emptyList() );
    }
}
