package com.calvodex.servicedesk.common;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map handed out from a cache or a look-up that its users may read but not change; it keeps
 * the order of the map it was made from.
 */
public class ReadOnlyMap<K, V> extends AbstractMap<K, V>
{
    private final Map<K, V> map;

    // An empty map.
    public ReadOnlyMap()
    {
        this.map = Collections.emptyMap();
    }

    public ReadOnlyMap(Map<K, V> map)
    {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<K, V>(map));
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return map.entrySet();
    }

    @Override
    public V get(Object key)
    {
        return map.get(key);
    }

    @Override
    public boolean containsKey(Object key)
    {
        return map.containsKey(key);
    }
}
