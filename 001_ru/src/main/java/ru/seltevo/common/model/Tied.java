/*
 * Checks dependency and incompatibility rules between records that each carry a date range. A
 * TieResolver maps a record to its Tied object and code, and a Ranger gives the record's bounds.
 * Utils then checks adding, removing or closing one record against the others. It collects broken
 * links per Tied object and throws TieUnresolvedException when any are found. A dependency needs a
 * record of the required code whose range covers the dependent one, while an incompatible pair
 * fails only when the two ranges overlap.
 */
package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.util.Ranger;

/**
 * Объект, связанный с другими такими же: требует одних (depends) и несовместим с другими (incompatible), по кодам.
 */
public interface Tied
{
    List<Integer> getDependIds();

    List<Integer> getIncompatibleIds();

    /**
     * Связанный объект записи T (подписки) и его код.
     */
    interface TieResolver<T, D extends Tied>
    {
        /**
         * May return null, and Utils then treats the record as having no ties.
         */
        D resolve( T t );

        int resolveId( T t );

        /**
         * When this returns null for a required code, Utils reports the code as "#" plus the
         * number instead.
         */
        D resolve( Integer id );
    }

    /**
     * Нарушенные связи: объект - чего ему не хватает (depends) и с чем он несовместим (incompatible).
     */
    class TieUnresolvedException
        extends Exception
    {
        /**
         * Keyed by the Tied object whose link is broken. Values are Tied objects, or "#code"
         * strings for required codes that did not resolve.
         */
        private final Map<Tied, Set<Object>> dependsUnresolved;
        private final Map<Tied, Set<Object>> incompatibleUnresolved;

        public TieUnresolvedException( Map<Tied, Set<Object>> dependsUnresolved, Map<Tied, Set<Object>> incompatibleUnresolved )
        {
            this.dependsUnresolved = dependsUnresolved;
            this.incompatibleUnresolved = incompatibleUnresolved;
        }

        public Map<Tied, Set<Object>> getDependsUnresolved()
        {
            return dependsUnresolved;
        }

        public Map<Tied, Set<Object>> getIncompatibleUnresolved()
        {
            return incompatibleUnresolved;
        }
    }

    /**
     * Проверка связей записей T с периодами действия (ranger): требуемая запись должна покрывать период зависящей,
     * несовместимые - не пересекаться.
     */
    class Utils<T, D extends Tied>
    {
        private final TieResolver<T, D> resolver;
        private final Ranger<T, Date> ranger;

        public Utils( TieResolver<T, D> resolver, Ranger<T, Date> ranger )
        {
            this.resolver = resolver;
            this.ranger = ranger;
        }

        /**
         * Можно ли добавить запись item к записям list.
         */
        public void checkAdd( List<T> list, T item, int field )
            throws TieUnresolvedException
        {
            Map<Tied, Set<Object>> depends = new HashMap<>();
            Map<Tied, Set<Object>> incompatible = new HashMap<>();
            D tied = resolver.resolve( item );
            // A record with no Tied object has no rules, so checkAdd returns without throwing.
            if( tied == null )
            {
                return;
            }
            for( Integer dependId : tied.getDependIds() )
            {
                // Each required code needs at least one existing record of that code whose range
                // covers the new one. For example, a required record ending on day 5 does not
                // satisfy a new record running from day 1 to day 10.
                if( list.stream().noneMatch( x -> resolver.resolveId( x ) == dependId && covers( x, item ) ) )
                {
                    depends.computeIfAbsent( tied, k -> new LinkedHashSet<>() ).add( title( resolver.resolve( dependId ), dependId ) );
                }
            }
            for( T x : list )
            {
                D other = resolver.resolve( x );
                // Checked in both directions, so either side listing the other's code is enough,
                // but only while the ranges overlap; records without a Tied object are skipped.
                if( other != null && overlaps( x, item )
                    && (tied.getIncompatibleIds().contains( resolver.resolveId( x ) ) || other.getIncompatibleIds().contains( resolver.resolveId( item ) )) )
                {
                    incompatible.computeIfAbsent( tied, k -> new LinkedHashSet<>() ).add( other );
                }
            }
            // Both kinds of violation are gathered first, so a single exception reports all of
            // them.
            if( !depends.isEmpty() || !incompatible.isEmpty() )
            {
                throw new TieUnresolvedException( depends, incompatible );
            }
        }

        /**
         * Можно ли удалить запись item из записей list.
         */
        public void checkRemove( List<T> list, T item, int field )
            throws TieUnresolvedException
        {
            List<T> rest = new ArrayList<>( list );
            // removeIf drops every entry identical or equal to item, not only the first one.
            rest.removeIf( x -> x == item || x.equals( item ) );
            checkDepends( rest, item );
        }

        /**
         * Можно ли закрыть запись item моментом close (её конец уже записан в item).
         */
        public void checkClose( List<T> list, T item, Date close, int field )
            throws TieUnresolvedException
        {
            List<T> rest = new ArrayList<>( list );
            // Equal entries are removed and then item is added back, so the check sees only item
            // with its new, shortened end.
            rest.removeIf( x -> x == item || x.equals( item ) );
            rest.add( item );
            checkDepends( rest, item );
        }

        /**
         * Записи, требующие объект записи changed, должны быть покрыты оставшимися записями этого объекта.
         */
        private void checkDepends( List<T> rest, T changed )
            throws TieUnresolvedException
        {
            int changedId = resolver.resolveId( changed );
            Map<Tied, Set<Object>> depends = new HashMap<>();
            for( T x : rest )
            {
                D tied = resolver.resolve( x );
                // Skips the changed record itself. Any other record that requires the changed code
                // must still be covered by a remaining record of that code, and that record may be
                // the changed one with its new bounds.
                if( x != changed && tied != null && tied.getDependIds().contains( changedId )
                    && rest.stream().noneMatch( y -> resolver.resolveId( y ) == changedId && covers( y, x ) ) )
                {
                    depends.computeIfAbsent( tied, k -> new LinkedHashSet<>() ).add( title( resolver.resolve( changedId ), changedId ) );
                }
            }
            if( !depends.isEmpty() )
            {
                throw new TieUnresolvedException( depends, new HashMap<>() );
            }
        }

        private static Object title( Tied tied, int id )
        {
            // An unresolved code is reported as text, for example "#7".
            return tied != null ? tied : "#" + id;
        }

        /**
         * Диапазон a целиком покрывает диапазон b.
         */
        private boolean covers( T a, T b )
        {
            Date aMin = ranger.getMinValue( a ), aMax = ranger.getMaxValue( a );
            Date bMin = ranger.getMinValue( b ), bMax = ranger.getMaxValue( b );
            // A null bound on a is open and covers anything on that side, but a null bound on b is
            // covered only by a null bound on a. Equal dates count as covered, so a from day 1 to
            // day 10 covers b from day 1 to day 10.
            return (aMin == null || (bMin != null && !aMin.after( bMin ))) && (aMax == null || (bMax != null && !aMax.before( bMax )));
        }

        private boolean overlaps( T a, T b )
        {
            Date aMin = ranger.getMinValue( a ), aMax = ranger.getMaxValue( a );
            Date bMin = ranger.getMinValue( b ), bMax = ranger.getMaxValue( b );
            // Ranges overlap unless one ends strictly before the other starts, and a null bound
            // never separates them. For example, a ending on day 5 and b starting on day 5
            // overlap.
            return (aMax == null || bMin == null || !aMax.before( bMin )) && (bMax == null || aMin == null || !bMax.before( aMin ));
        }
    }
}
