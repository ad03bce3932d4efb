/*
 * Concurrent map whose values are stored directly or wrapped in soft or weak references, chosen
 * once through valueType. wrap stores each value in the chosen form, and value unwraps it. A
 * wrapper whose referent has been collected reads as absent, and get or putIfAbsent removes it as
 * soon as they meet it.
 */
package ru.seltevo.common.ref;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Потокобезопасный словарь, значения которого держатся сильной, мягкой или слабой ссылкой:
 * значение, собранное сборщиком мусора, читается как отсутствующее. Ключи держатся сильно.
 */
public class ConcurrentReferenceHashMap<K, V>
{
    public enum ReferenceType
    {
        STRONG, SOFT, WEAK
    }

    private final ConcurrentHashMap<K, Object> map;
    private final ReferenceType valueType;

    public ConcurrentReferenceHashMap( int initialCapacity, ReferenceType keyType, ReferenceType valueType )
    {
        this.map = new ConcurrentHashMap<>( initialCapacity );
        this.valueType = valueType;
    }

    @SuppressWarnings( "unchecked" )
    private V value( Object stored )
    {
        // A cleared Reference yields null here, which callers take as no value.
        return stored instanceof Reference ? ((Reference<V>)stored).get() : (V)stored;
    }

    private Object wrap( V value )
    {
        return switch( valueType )
        {
            case SOFT -> new SoftReference<>( value );
            case WEAK -> new WeakReference<>( value );
            default -> value;
        };
    }

    public V get( K key )
    {
        Object stored = map.get( key );
        V result = value( stored );
        if( stored != null && result == null )
        {
            // The two-argument remove drops only this exact cleared wrapper, so a value another
            // thread stored in the meantime is kept.
            map.remove( key, stored );
        }
        return result;
    }

    public boolean containsKey( K key )
    {
        return get( key ) != null;
    }

    /**
     * Записывает значение, если его нет (или оно собрано); возвращает прежнее значение или null.
     */
    public V putIfAbsent( K key, V value )
    {
        // A cleared wrapper would block putIfAbsent, so it is removed and the insert retried until
        // either the new value goes in or a live old value is found.
        while( true )
        {
            Object stored = map.putIfAbsent( key, wrap( value ) );
            if( stored == null )
            {
                return null;
            }
            V old = value( stored );
            if( old != null )
            {
                return old;
            }
            map.remove( key, stored );
        }
    }
}
