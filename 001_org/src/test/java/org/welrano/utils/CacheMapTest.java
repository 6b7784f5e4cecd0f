/*
 * Checks that a CacheMap entry whose value reference has been queued is gone for both containsKey
 * and isEmpty.
 */
package org.welrano.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class CacheMapTest {

	@Test
	@SuppressWarnings("unchecked")
	public void collectedValueDropsItsKey() throws Exception {
		CacheMap<String, String> map = new CacheMap<String, String>();
		map.put("a", new String("value"));
		// The private field target maps each key to a Reference of its value; reflection reaches
		// it so the test can queue that reference itself.
		Field target = CacheMap.class.getDeclaredField("target");
		target.setAccessible(true);
		// enqueue() stands for the collector: it clears the value and queues its reference
		((Map<String, Reference<String>>) target.get(map)).get("a").enqueue();
		assertFalse(map.containsKey("a"));
		assertTrue(map.isEmpty());
	}
}
