package org.welrano.common.struct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class CacheMapTest {

    @SuppressWarnings("unchecked")
    private static Reference<String> referenceOf(CacheMap<String, String> map, String key) throws Exception {
        // Reads the private field "target"; renaming it breaks this helper.
        Field target = CacheMap.class.getDeclaredField("target");
        target.setAccessible(true);
        return ((Map<String, Reference<String>>) target.get(map)).get(key);
    }

    @Test
    public void collectedValueDropsItsKeyButNotANewerValue() throws Exception {
        CacheMap<String, String> map = new CacheMap<String, String>();
        map.put("a", new String("first"));
        map.put("b", new String("old"));
        Reference<String> oldB = referenceOf(map, "b");
        // Replacing b detaches the old reference; its being queued must not drop the newer value.
        map.put("b", "new");

        // enqueue() stands for the collector: it clears the value and queues the reference for
        // the poller. The old value of b goes first, and is out of the queue before a is queued.
        oldB.enqueue();
        // One 10-second deadline shared by both waits.
        long deadline = System.currentTimeMillis() + 10000;
        // Wait until the poller has taken the old reference.
        while (oldB.isEnqueued() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        Reference<String> a = referenceOf(map, "a");
        a.enqueue();
        while (map.containsKey("a") && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }

        assertFalse(map.containsKey("a"));
        assertTrue(map.containsKey("b"));
        assertEquals("new", map.get("b"));
        // Only b is left.
        assertEquals(1, map.size());
    }
}
