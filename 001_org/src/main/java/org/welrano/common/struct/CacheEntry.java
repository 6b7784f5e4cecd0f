/*
 * Entry view that holds only a key; getValue and setValue go through the owning CacheMap, so the
 * value is live and may be null after a removal or a cleared reference.
 */
package org.welrano.common.struct;

import java.util.Map;

class CacheEntry<K, V> implements Map.Entry<K, V>
{
    private final CacheMap<K, V> cacheMap;
    private final K key;

    public CacheEntry(CacheMap<K, V> cacheMap, K key)
    {
        this.cacheMap = cacheMap;
        this.key = key;
    }

    public K getKey()
    {
        return key;
    }

    public V getValue()
    {
        return cacheMap.get(key);
    }

    public V setValue(V value)
    {
        return cacheMap.put(key, value);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality and hash use only the key, and the key must be non-null.
        if (obj instanceof CacheEntry)
        {
            CacheEntry<?, ?> other = (CacheEntry<?, ?>) obj;
            return key.equals(other.key);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }
}
