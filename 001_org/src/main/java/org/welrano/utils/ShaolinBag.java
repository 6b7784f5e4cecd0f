/*
 * Implements a multiset: each distinct element is one key in a ShaolinMap subclass whose value is
 * its occurrence count, and a separate running total gives the size. Adding and removing change
 * the count and the total together, and the iterator expands each key into as many returns as its
 * count. Index lookups go to the map, and main checks at random that they agree with toArray
 * order.
 */
package org.welrano.utils;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;

public class ShaolinBag<E> extends AbstractCollection<E> 
	implements Cloneable, Serializable {

	private static final long serialVersionUID = -1474197453676159677L;

	private final ShaolinExt<E> map;
	
	// Maps each element to its occurrence count and tracks the total number of occurrences.
	private static class ShaolinExt<K> extends ShaolinMap<K, Integer> {
		private static final long serialVersionUID = 5285750948142783376L;
		/**
		 * Total occurrences across all keys, kept outside the map's own data, so every count
		 * change must also call the increment or decrement below.
		 */
		private int weight;
		
		public ShaolinExt() {
		}

		public ShaolinExt(Comparator<? super K> c) {
			super(c);
		}
		
		void incrementWeight () {
			weight++;
		}

		void decrementWeight () {
			weight--;
		}

		void setWeight (int weight) {
			this.weight = weight;
		}
		
		@Override
		protected int weight () {
			return weight;
		}

		/**
		 * Reports an entry's count to the map as its size, treating a null value as zero.
		 */
		@Override
		protected int entrySubSize(ShaolinMap.Entry<K, Integer> entry) {
			return entry.value == null ? 0 : entry.value;
		}
	}
	
	public ShaolinBag () {
		map = new ShaolinExt<E> ();
	}
	
	public ShaolinBag (Comparator<? super E> c) {
		map = new ShaolinExt<E> (c);
	}
	
	private ShaolinBag (ShaolinExt<E> m) {
		map = m;
	}
	
	private class ShaolinBagIterator implements Iterator<E> {
		
		private final Iterator<E> target;
		private E		current	= null; 
		/**
		 * Returns of current still to come before advancing; a key with count 3 comes once from
		 * target, then twice from repeat.
		 */
		private int		repeat	= 0;
		
		public ShaolinBagIterator (Iterator<E> target) {
			this.target = target;
		}
		
		@Override
		public boolean hasNext() {
			if (repeat > 0)
				return true;
			
			return target.hasNext();
		}

		@Override
		public E next() {
			if (repeat > 0) {
				repeat--;
			} else {
				current = target.next();
				
				if (current != null) {
					repeat = map.get(current) - 1;
				}
			}
				
			return current;
		}

		@Override
		public void remove() {
			// Removes the one occurrence last returned; the repeats still to come stay counted.
			ShaolinBag.this.remove(current);
		}
	}
	
	public Iterator<E> iterator() {
		return new ShaolinBagIterator (map.keySet().iterator());
	}

	@Override
	public int size() {
		return map.weight;
	}
	
	@Override
	public boolean add(E e) {
		final Integer c = map.get(e);

		if (c == null) {
			map.put(e, 1);
		} else {
			map.put(e, c+1);
			// updateSizes is called only when an existing key's count changes in place, not after
			// inserting a new key.
			map.updateSizes(e);
		}

		map.incrementWeight();
		
		return true;
	}

	@Override
	public void clear() {
		map.clear();
		// The total lives in ShaolinExt, so map.clear() leaves it untouched; without this, size()
		// would keep the old count.
		map.setWeight(0);
	}
	
	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}
	
	public int indexOf(E element) {
		return map.indexOfKey(element);
	}
	
	public E get(int index) {
		return map.getKey(index);
	}

	@Override
	public boolean remove(Object o) {
		final Integer c = map.get(o);

		if (c == null) {
			return false;
		}

		// The last occurrence removes the key entirely, so contains() turns false; higher counts
		// drop by one and the key stays.
		if (c == 1) {
			map.remove(o);
			map.decrementWeight();
		} else {
			@SuppressWarnings("unchecked")
			final E e = (E)o;
			map.put(e, c-1);
			map.updateSizes(e);
			map.decrementWeight();
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected ShaolinBag<E> clone() {
		return new ShaolinBag<E> ((ShaolinExt<E>)map.clone());
	}
	
	public static void main(String[] args) {
		for (int run = 0; run < 1000; run++) {
			final int SIZE = 100;

			ShaolinBag<Integer> bag = new ShaolinBag<Integer> ();
			Random rnd = new Random();
			// The seed is printed so a failing run can be replayed with new Random(seed).
			int seed = rnd.nextInt();
			
			System.out.println("Seed: " + seed);
			
			rnd = new Random(seed);
			
			for (int i = 0; i < SIZE; i++) {
				bag.add(rnd.nextInt(SIZE));
			}

			final Integer arr [] = new Integer[SIZE];
			bag.toArray(arr);
			
			System.out.println("Result: " + bag);

			int index = bag.indexOf(50);
			
			System.out.println("Index of 50: " + index);

			assert index < 0 || arr[index] == 50;
			
			int value = bag.get(50);
			
			System.out.println("Item at 50: " + value);
			
			assert arr[50] == value;

			for (int i = 0; i < SIZE; i++) {
				bag.remove(rnd.nextInt(SIZE));
			}
		}
	}
}
