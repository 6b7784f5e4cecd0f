package org.welrano.utils;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cache implementation using soft references.
 * 
 * @see java.lang.ref.SoftReference
 * 
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 */
public class CacheMap<K, V> extends AbstractMap<K, V> {

	/**
	 * Entry view holding only the key; value reads and writes go through the map, so an entry can
	 * report null once its value has been collected.
	 */
	private class CacheEntry implements Map.Entry<K, V> {

		private final K key;

		/**
		 * Initializes a new instance of <tt>CacheEntry</tt>.
		 * 
		 * @param key
		 *            key
		 */
		public CacheEntry(final K key) {
			this.key = key;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public K getKey() {
			return key;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public V getValue() {
			return CacheMap.this.get(key);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public V setValue(V value) {
			return CacheMap.this.put(key, value);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object obj) {
			// Equality and hash use the key alone, so two entries for the same key are equal
			// whatever their values.
			if (obj instanceof CacheMap.CacheEntry) {
				@SuppressWarnings("rawtypes")
				CacheEntry other = (CacheEntry) obj;
				return key.equals(other.key);
			} else {
				return false;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode() {
			return key.hashCode();
		}

	}

	private class EntrySet extends AbstractSet<Map.Entry<K, V>> {

		private class EntrySetIterator implements Iterator<Map.Entry<K, V>> {

			private final Iterator<K> keyIter;

			/**
			 * Initializes a new instance of
			 * <tt>CacheMap.EntrySet.EntrySetIterator</tt>.
			 */
			private EntrySetIterator() {
				// Iterates over the live key set, so removing through this iterator removes the
				// mapping from the backing map.
				keyIter = keySet().iterator();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean hasNext() {
				return keyIter.hasNext();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public Map.Entry<K, V> next() {
				K key = keyIter.next();
				return new CacheEntry(key);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void remove() {
				keyIter.remove();
			}

		}

		/**
		 * Initializes a new instance of <tt>CacheMap.EntrySet</tt>.
		 */
		private EntrySet() {
			// nothing to do
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Iterator<Entry<K, V>> iterator() {
			// Drops collected entries first so the iteration starts without keys whose values are
			// already gone.
			poll();
			return new EntrySetIterator();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int size() {
			return target.size();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean add(Map.Entry<K, V> o) {
			// Reports true only when put returned null, which also happens when the previous value
			// had been collected.
			if (CacheMap.this.put(o.getKey(), o.getValue()) == null) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean contains(Object o) {
			if (o instanceof Map.Entry) {
				Map.Entry<?, ?> entry = (Entry<?, ?>) o;
				// Matches on key presence only; the entry's value is not compared.
				return CacheMap.this.containsKey(entry.getKey());
			} else {
				return false;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean remove(Object o) {
			// Removes the entry's key; like contains, the entry's value is not compared.
			if ((o instanceof Map.Entry) && (CacheMap.this.remove(((Map.Entry<?, ?>) o).getKey()) != null)) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Soft reference that remembers its key, so poll() can find the map slot to drop once the
	 * value is collected.
	 */
	private class CacheReference extends SoftReference<V> {

		private final K key;

		/**
		 * Initializes a new instance of <tt>CacheReference</tt>.
		 * 
		 * @param q
		 *            reference queue to use
		 */
		public CacheReference(K key, V referent, ReferenceQueue<? super V> q) {
			super(referent, q);
			this.key = key;
		}

		/**
		 * Initializes a new instance of <tt>CacheReference</tt>.
		 */
		public CacheReference(K key, V referent) {
			super(referent);
			this.key = key;
		}

		public K getKey() {
			return key;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object obj) {
			// Compares the current referents; two collected references are equal, and the result
			// can change once a referent is collected.
			if (obj instanceof CacheMap.CacheReference) {
				@SuppressWarnings("rawtypes")
				CacheReference other = (CacheReference) obj;
				Object otherItem = other.get();
				V thisItem = get();
				if (otherItem == null) {
					if (thisItem == null) {
						return true;
					} else {
						return false;
					}
				} else {
					return otherItem.equals(thisItem);
				}
			} else {
				return false;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode() {
			// Hash follows the referent, so it becomes 0 after collection.
			V item = get();
			if (item == null) {
				return 0;
			} else {
				return item.hashCode();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {
			return "" + get();
		}

	}

	/**
	 * Insertion-ordered backing map from key to soft reference; values live only in the
	 * references.
	 */
	private final Map<K, CacheReference> target;

	private final ReferenceQueue<V> queue;
	private transient EntrySet entrySet;

	/**
	 * Initializes a new instance of <tt>CacheMap</tt>.
	 */
	public CacheMap() {
		target = new LinkedHashMap<K, CacheMap<K, V>.CacheReference>();
		queue = new ReferenceQueue<V>();
	}

	/**
	 * Wraps an item to add caching behavior.
	 * 
	 * @param item
	 *            item to wrap
	 * @return wrapped item
	 */
	private CacheReference wrap(K key, V item) {
		return new CacheReference(key, item, queue);
	}

	/**
	 * Unwraps an item to remove caching behavior.
	 * 
	 * @param ref
	 *            reference to unwrap
	 * @return original item (potentially null or is SoftReference has been GC'd)
	 */
	private V unwrap(SoftReference<V> ref) {
		if (ref == null) {
			return null;
		} else {
			return ref.get();
		}
	}

	/**
	 * Remove all the elements removed from the cache.
	 */
	private void poll() {
		// Drains every enqueued reference and removes its key; each public operation calls this
		// first.
		Reference<? extends V> ref = queue.poll();
		while (ref != null) {
			CacheReference cRef = (CacheReference) ref;
			remove(cRef.getKey());
			ref = queue.poll();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsKey(Object key) {
		poll();
		return target.containsKey(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public V get(Object key) {
		poll();
		return unwrap(target.get(key));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public V put(K key, V value) {
		poll();
		// Returns the old value, or null if there was none or it had been collected.
		return unwrap(target.put(key, wrap(key, value)));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public V remove(Object key) {
		poll();
		return unwrap(target.remove(key));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		poll();
		if (entrySet == null) {
			entrySet = new EntrySet();
		}
		return entrySet;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<K> keySet() {
		poll();
		return target.keySet();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		poll();
		return target.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		poll();
		if (o instanceof CacheMap) {
			CacheMap<?, ?> other = (CacheMap<?, ?>) o;
			// Both maps are polled before their backing maps are compared.
			other.poll();
			return target.equals(other.target);
		} else {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		poll();
		return target.hashCode();
	}

}
