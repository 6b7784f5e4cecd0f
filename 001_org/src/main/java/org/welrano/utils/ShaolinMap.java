package org.welrano.utils;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Sorted map (AVL tree) with weighted order statistics: every entry counts as entrySubSize(entry)
 * positions, each node caches the sum over its subtree, so indexOfKey and getKey take log time.
 * 
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 */
public class ShaolinMap<K, V> extends AbstractMap<K, V> implements Cloneable, Serializable {

	private static final long serialVersionUID = -3318425735276426474L;

	static class Entry<K, V> implements Map.Entry<K, V>, Serializable {
		private static final long serialVersionUID = 2212496938407133707L;

		final K key;
		V value;
		Entry<K, V> left;
		Entry<K, V> right;
		int height;
		/** Sum of entrySubSize over this subtree. */
		int size;

		Entry(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V value) {
			// Like put on an existing key, this leaves the cached sizes alone.
			V old = this.value;
			this.value = value;
			return old;
		}
	}

	private final Comparator<? super K> comparator;
	private Entry<K, V> root;
	/**
	 * The number of entries, not the total of entry sizes held in root.size.
	 */
	private int count;
	private transient Set<Map.Entry<K, V>> entrySet;

	public ShaolinMap() {
		this(null);
	}

	public ShaolinMap(Comparator<? super K> c) {
		comparator = c;
	}

	/**
	 * @return the total of the entry sizes; with the default entry size of 1, the number of
	 *         entries.
	 */
	protected int weight() {
		// Equals the total only while entrySubSize is 1; a subclass with other entry sizes must
		// override this, as getKey checks its bounds against it.
		return size();
	}

	/**
	 * @return the number of positions the entry takes in the order statistics.
	 */
	protected int entrySubSize(Entry<K, V> entry) {
		return 1;
	}

	@SuppressWarnings("unchecked")
	private int compare(Object k1, K k2) {
		if (comparator != null) {
			return comparator.compare((K) k1, k2);
		}
		// Without a comparator the keys must be Comparable; other keys fail with
		// ClassCastException.
		return ((Comparable<? super K>) k1).compareTo(k2);
	}

	private Entry<K, V> getEntry(Object key) {
		Entry<K, V> e = root;
		while (e != null) {
			int cmp = compare(key, e.key);
			if (cmp == 0) {
				return e;
			}
			e = cmp < 0 ? e.left : e.right;
		}
		return null;
	}

	@Override
	public int size() {
		return count;
	}

	@Override
	public boolean containsKey(Object key) {
		return getEntry(key) != null;
	}

	@Override
	public V get(Object key) {
		Entry<K, V> e = getEntry(key);
		return e == null ? null : e.value;
	}

	/**
	 * Replacing the value of an existing key does not refresh the cached sizes; call
	 * {@link #updateSizes(Object)} when the entry's size depends on its value.
	 */
	@Override
	public V put(K key, V value) {
		Entry<K, V> e = getEntry(key);
		if (e != null) {
			V old = e.value;
			e.value = value;
			return old;
		}
		root = insert(root, key, value);
		count++;
		return null;
	}

	@Override
	public V remove(Object key) {
		Entry<K, V> e = getEntry(key);
		if (e == null) {
			return null;
		}
		// delete is only called with a key that is present, as it never checks for a null subtree.
		root = delete(root, key);
		count--;
		return e.value;
	}

	@Override
	public void clear() {
		root = null;
		count = 0;
	}

	/**
	 * Recomputes the cached sizes on the path to key, after its entry size changed.
	 */
	public void updateSizes(K key) {
		root = updateSizes(root, key);
	}

	/**
	 * Goes down the search path and refreshes every node on the way back up, deepest first.
	 */
	private Entry<K, V> updateSizes(Entry<K, V> e, K key) {
		if (e != null) {
			int cmp = compare(key, e.key);
			if (cmp < 0) {
				e.left = updateSizes(e.left, key);
			} else if (cmp > 0) {
				e.right = updateSizes(e.right, key);
			}
			fix(e);
		}
		return e;
	}

	/**
	 * @return the total size of the entries with smaller keys, or (-(that total) - 1) if the key
	 *         is absent.
	 */
	public int indexOfKey(K key) {
		// With sizes 1 and keys a, b, c: b gives 1, and a key between a and b gives -2.
		int index = 0;
		Entry<K, V> e = root;
		while (e != null) {
			int cmp = compare(key, e.key);
			if (cmp < 0) {
				e = e.left;
			} else if (cmp > 0) {
				index += size(e.left) + entrySubSize(e);
				e = e.right;
			} else {
				return index + size(e.left);
			}
		}
		return -index - 1;
	}

	/**
	 * @return the key whose range of positions holds index.
	 */
	public K getKey(int index) {
		if (index < 0 || index >= weight()) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Weight: " + weight());
		}
		Entry<K, V> e = root;
		while (e != null) {
			// With a of size 2 and b of size 3, indices 0 and 1 give a, and 2 to 4 give b.
			int leftSize = size(e.left);
			if (index < leftSize) {
				e = e.left;
			} else {
				index -= leftSize;
				int subSize = entrySubSize(e);
				if (index < subSize) {
					return e.key;
				}
				index -= subSize;
				e = e.right;
			}
		}
		// Reached only if the cached sizes disagree with weight().
		throw new IndexOutOfBoundsException();
	}

	private static int size(Entry<?, ?> e) {
		return e == null ? 0 : e.size;
	}

	private static int height(Entry<?, ?> e) {
		return e == null ? 0 : e.height;
	}

	private void fix(Entry<K, V> e) {
		e.height = 1 + Math.max(height(e.left), height(e.right));
		// Reads the children's cached values, so children must be fixed before their parent.
		e.size = entrySubSize(e) + size(e.left) + size(e.right);
	}

	private Entry<K, V> rotateRight(Entry<K, V> e) {
		Entry<K, V> l = e.left;
		e.left = l.right;
		l.right = e;
		// e is now l's child, so it is fixed first.
		fix(e);
		fix(l);
		return l;
	}

	private Entry<K, V> rotateLeft(Entry<K, V> e) {
		Entry<K, V> r = e.right;
		e.right = r.left;
		r.left = e;
		fix(e);
		fix(r);
		return r;
	}

	private Entry<K, V> balance(Entry<K, V> e) {
		fix(e);
		int diff = height(e.left) - height(e.right);
		if (diff > 1) {
			// When the inner grandchild is taller, a first rotation of the child makes one single
			// rotation enough.
			if (height(e.left.left) < height(e.left.right)) {
				e.left = rotateLeft(e.left);
			}
			return rotateRight(e);
		}
		if (diff < -1) {
			if (height(e.right.right) < height(e.right.left)) {
				e.right = rotateRight(e.right);
			}
			return rotateLeft(e);
		}
		return e;
	}

	private Entry<K, V> insert(Entry<K, V> e, K key, V value) {
		if (e == null) {
			// The size is computed once the value is set, as subclasses may size by value.
			Entry<K, V> result = new Entry<K, V>(key, value);
			fix(result);
			return result;
		}
		// Equal keys never reach here, as put replaces existing ones first.
		if (compare(key, e.key) < 0) {
			e.left = insert(e.left, key, value);
		} else {
			e.right = insert(e.right, key, value);
		}
		return balance(e);
	}

	private Entry<K, V> delete(Entry<K, V> e, Object key) {
		int cmp = compare(key, e.key);
		if (cmp < 0) {
			e.left = delete(e.left, key);
		} else if (cmp > 0) {
			e.right = delete(e.right, key);
		} else {
			if (e.left == null) {
				return e.right;
			}
			if (e.right == null) {
				return e.left;
			}
			Entry<K, V> successor = e.right;
			while (successor.left != null) {
				successor = successor.left;
			}
			// The successor leaves the right subtree before it takes e's children; the balance
			// below refreshes its height and size.
			successor.right = deleteMin(e.right);
			successor.left = e.left;
			e = successor;
		}
		return balance(e);
	}

	private Entry<K, V> deleteMin(Entry<K, V> e) {
		if (e.left == null) {
			return e.right;
		}
		e.left = deleteMin(e.left);
		return balance(e);
	}

	/**
	 * @return the entry with the smallest key above key, or the first entry if first is set.
	 */
	private Entry<K, V> higherEntry(K key, boolean first) {
		Entry<K, V> result = null;
		Entry<K, V> e = root;
		while (e != null) {
			// first ignores key, which is why the iterator can pass null.
			if (first || compare(key, e.key) < 0) {
				result = e;
				e = e.left;
			} else {
				e = e.right;
			}
		}
		return result;
	}

	/**
	 * Iterates in key order. Each step looks up the next key from the root, so the map may be
	 * changed while iterating.
	 */
	private class EntryIterator implements Iterator<Map.Entry<K, V>> {
		private Entry<K, V> next = higherEntry(null, true);
		private Entry<K, V> last;

		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public Map.Entry<K, V> next() {
			if (next == null) {
				throw new NoSuchElementException();
			}
			last = next;
			// Found again from the root by key, so changes to the tree between steps raise no
			// error.
			next = higherEntry(last.key, false);
			return last;
		}

		@Override
		public void remove() {
			if (last == null) {
				throw new IllegalStateException();
			}
			ShaolinMap.this.remove(last.key);
			last = null;
		}
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		if (entrySet == null) {
			entrySet = new AbstractSet<Map.Entry<K, V>>() {
				@Override
				public Iterator<Map.Entry<K, V>> iterator() {
					return new EntryIterator();
				}

				@Override
				public int size() {
					return count;
				}
			};
		}
		return entrySet;
	}

	private static <K, V> Entry<K, V> copy(Entry<K, V> e) {
		if (e == null) {
			return null;
		}
		Entry<K, V> result = new Entry<K, V>(e.key, e.value);
		result.left = copy(e.left);
		result.right = copy(e.right);
		result.height = e.height;
		// The cached height and size carry over, so the copy needs no refresh.
		result.size = e.size;
		return result;
	}

	/**
	 * Copies the tree; keys and values themselves are shared.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		ShaolinMap<K, V> result;
		try {
			result = (ShaolinMap<K, V>) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
		result.root = copy(root);
		// The cached view is bound to the original map, so the clone builds its own.
		result.entrySet = null;
		return result;
	}
}
