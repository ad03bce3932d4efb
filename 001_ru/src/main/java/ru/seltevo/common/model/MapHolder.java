package ru.seltevo.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Словарь, передаваемый веб-сервисом как бин.
 */
public class MapHolder<K, V>
{
    private Map<K, V> map;

    public MapHolder()
    {
        this( new HashMap<>() );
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
