package org.welrano.common.struct;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * Soft reference to one CacheMap value; it remembers its map and key so the poller can drop the
 * key once the value has been collected.
 */
class CacheReference<K, V> extends SoftReference<V>
{
    private final CacheMap<K, V> cacheMap;
    private final K key;

    public CacheReference(CacheMap<K, V> cacheMap, K key, V value, ReferenceQueue<? super V> queue)
    {
        // The queue receives this reference after the value is cleared. The key and map are held
        // strongly, so the entry can still be found afterwards.
        super(value, queue);
        this.cacheMap = cacheMap;
        this.key = key;
    }

    public CacheMap<?, ?> getCacheMap()
    {
        return cacheMap;
    }

    /**
     * Removes the key, but only while the map still holds this reference: a newer value put under
     * the same key stays.
     */
    public void dispose()
    {
        cacheMap.removeReference(key, this);
    }
}
