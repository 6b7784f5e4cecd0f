/*
 * Map whose values are held through CacheReference objects registered on the single queue owned by
 * CacheReferencePoller, so a value can read back as null once its reference is cleared. Reads and
 * writes lock the map. Put and remove then call sizeChanged, which rebuilds the inner HashMap once
 * it has shrunk to a quarter of its peak. The poller also calls sizeChanged, under the same lock,
 * after draining this map's references. The entry set cannot be iterated; it only answers size,
 * add, contains and remove.
 */
package org.welrano.common.struct;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.welrano.common.log.Debug;

public class CacheMap<K, V> extends AbstractMap<K, V>
{
    /**
     * Shrinking is considered only once the peak reaches MIN_SIZE * SHRINK_FACTOR, which is 400
     * entries. It happens when the size has fallen to a quarter of the peak or less.
     */
    private final static int MIN_SIZE = 100;
    private final static int SHRINK_FACTOR = 4;

    private class EntrySet extends AbstractSet<Map.Entry<K, V>>
    {
        @Override
        public Iterator<Entry<K, V>> iterator()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size()
        {
            return CacheMap.this.size();
        }

        @Override
        public boolean add(Entry<K, V> o)
        {
            // Returns true for a new key, and also when the old value was null or its reference
            // was already cleared, because put then returns null.
            if (CacheMap.this.put(o.getKey(), o.getValue()) == null)
            {
                return true;
            }
            return false;
        }

        @Override
        public boolean contains(Object o)
        {
            if (o instanceof Entry)
            {
                Entry<?, ?> entry = (Entry<?, ?>) o;
                return CacheMap.this.containsKey(entry.getKey());
            }
            return false;
        }

        @Override
        public boolean remove(Object o)
        {
            // Removes the entry's key, like contains looks up only the key.
            if (o instanceof Entry && CacheMap.this.remove(((Entry<?, ?>) o).getKey()) != null)
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Largest size since creation or since the last shrink.
     */
    private int maxSizeSoFar = 0;
    private transient EntrySet entrySet;

    private Map<K, CacheReference<K, V>> target = new HashMap<K, CacheReference<K, V>>();

    /**
     * Creating the first CacheMap starts the poller thread; every map registers its references on
     * this shared queue.
     */
    private final ReferenceQueue<V> queue = (ReferenceQueue<V>) CacheReferencePoller.getInstance().getQueue();

    private CacheReference<K, V> wrap(K key, V item)
    {
        return new CacheReference<K, V>(this, key, item, queue);
    }

    /**
     * Returns null both when the key is absent and when the referent was cleared, so callers can't
     * tell the two apart.
     */
    private V unwrap(Reference<V> ref)
    {
        if (ref == null)
        {
            return null;
        }
        return ref.get();
    }

    /**
     * Callers hold this map's lock. Example: with a peak of 400, the size drops to 100; 100 * 4 =
     * 400 <= 400, so the map is rebuilt with capacity 100 and the peak is reset to 100. At 101
     * entries, 404 > 400 and nothing happens. A rebuild is needed because HashMap does not reduce
     * its table when entries are removed.
     */
    void sizeChanged()
    {
        int curSize = size();
        maxSizeSoFar = Math.max(maxSizeSoFar, curSize);
        if (maxSizeSoFar >= MIN_SIZE * SHRINK_FACTOR)
        {
            synchronized (target)
            {
                // check again now that the lock is held
                int newSize = size();
                if (newSize * SHRINK_FACTOR <= maxSizeSoFar)
                {
                    Debug.info("Shrinking target map from {0} to {1}", maxSizeSoFar, newSize);
                    Map<K, CacheReference<K, V>> previous = target;
                    // shrink the target map to a manageable new size
                    target = new HashMap<K, CacheReference<K, V>>(newSize);
                    Iterator<Entry<K, CacheReference<K, V>>> iter = previous.entrySet().iterator();
                    while (iter.hasNext())
                    {
                        Entry<K, CacheReference<K, V>> entry = iter.next();
                        target.put(entry.getKey(), entry.getValue());
                        iter.remove();
                    }
                    maxSizeSoFar = newSize;
                }
            }
        }
    }

    @Override
    public synchronized boolean containsKey(Object key)
    {
        return target.containsKey(key);
    }

    @Override
    public synchronized V get(Object key)
    {
        return unwrap(target.get(key));
    }

    @Override
    public synchronized V put(K key, V value)
    {
        // Each put creates a new reference, even for the same value; the result is the old
        // reference's referent.
        V result = unwrap(target.put(key, wrap(key, value)));
        sizeChanged();
        return result;
    }

    @Override
    public synchronized V remove(Object key)
    {
        V result = unwrap(target.remove(key));
        sizeChanged();
        return result;
    }

    /**
     * Removes the key only if it still maps to the given reference.
     */
    synchronized void removeReference(K key, CacheReference<K, V> ref)
    {
        if (target.get(key) == ref)
        {
            target.remove(key);
        }
    }

    @Override
    public synchronized int size()
    {
        return target.size();
    }

    @Override
    public Set<Entry<K, V>> entrySet()
    {
        if (entrySet == null)
        {
            entrySet = new EntrySet();
        }
        return entrySet;
    }

    @Override
    public Set<K> keySet()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized String toString()
    {
        return target.toString();
    }

    /**
     * Compares the maps of references, so the result depends on how CacheReference defines
     * equality.
     */
    @Override
    public synchronized boolean equals(Object o)
    {
        if (o instanceof CacheMap)
        {
            CacheMap<?, ?> other = (CacheMap<?, ?>) o;
            return target.equals(other.target);
        }
        return false;
    }

    @Override
    public synchronized int hashCode()
    {
        return target.hashCode();
    }
}
