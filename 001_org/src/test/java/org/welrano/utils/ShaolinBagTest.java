/*
 * Tests ShaolinBag as a sorted bag that keeps repeats, against an ArrayList sorted at the end, and
 * ShaolinMap with a reverse comparator for key positions, lookups of absent keys and clone.
 */
package org.welrano.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class ShaolinBagTest {

    @Test
    public void positionsCountRepeatsInSortedOrder() {
        // A fixed seed makes the same mix, about two adds per remove over 60 values, on every run.
        Random random = new Random(3);
        ShaolinBag<Integer> bag = new ShaolinBag<Integer>();
        List<Integer> expected = new ArrayList<Integer>();
        for (int step = 0; step < 2000; step++) {
            Integer value = random.nextInt(60);
            if (random.nextInt(3) < 2) {
                bag.add(value);
                expected.add(value);
            } else {
                // value is an Integer, so List.remove(Object) removes one occurrence and returns
                // whether one existed, rather than removing by index.
                assertEquals(expected.remove(value), bag.remove(value));
            }
        }
        Collections.sort(expected);
        assertEquals(expected.size(), bag.size());
        assertArrayEquals(expected.toArray(), bag.toArray());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), bag.get(i));
        }
        for (int value = 0; value < 60; value++) {
            // indexOf must give the first of repeated positions, and a negative number for an
            // absent value.
            int first = expected.indexOf(value);
            if (first >= 0) {
                assertEquals(first, bag.indexOf(value));
            } else {
                assertTrue(bag.indexOf(value) < 0);
            }
        }
    }

    @Test
    public void iteratorRemovesOneOccurrence() {
        ShaolinBag<Integer> bag = new ShaolinBag<Integer>();
        bag.addAll(Arrays.asList(1, 1, 2));
        Iterator<Integer> it = bag.iterator();
        it.next();
        it.remove();
        assertEquals(2, bag.size());
        // Removing through the iterator drops only one of the two 1s.
        assertEquals("[1, 2]", bag.toString());
    }

    @Test
    public void plainMapCountsOnePositionPerKey() {
        ShaolinMap<String, String> map = new ShaolinMap<String, String>(Collections.reverseOrder());
        for (String key : new String[] { "b", "d", "a", "c" }) {
            map.put(key, key.toUpperCase());
        }
        map.remove("c");
        // Reverse order puts d before b and a.
        assertEquals("[d, b, a]", map.keySet().toString());
        assertEquals(1, map.indexOfKey("b"));
        // An absent key gives -(insertion point) - 1: c would sit at position 1, after d, so -2.
        assertEquals(-2, map.indexOfKey("c"));
        assertEquals("a", map.getKey(2));
        @SuppressWarnings("unchecked")
        ShaolinMap<String, String> copy = (ShaolinMap<String, String>) map.clone();
        copy.clear();
        // Clearing the clone leaves the original's entries in place.
        assertEquals("B", map.get("b"));
    }
}
