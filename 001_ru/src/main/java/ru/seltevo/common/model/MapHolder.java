/*
 * Bean wrapper that lets a map travel as a single property.
 */
package ru.seltevo.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Обёртка карты для передачи через веб-сервис.
 */
public class MapHolder<K, V>
{
    /**
     * Starts as an empty HashMap; the constructor and setter keep the given map reference itself.
     */
    private Map<K, V> map = new HashMap<>();

    public MapHolder()
    {
    }

    public MapHolder( Map<K, V> map )
    {
        this.map = map;
    }

    public Map<K, V> getMap()
    {
        return map;
    }

    public void setMap( Map<K, V> map )
    {
        this.map = map;
    }
}
