/*
 * Checks that LowThreadFactory.createThread still returns a named thread when the caller is
 * interrupted, keeps the caller's interrupt flag, and then serves a later request.
 */
package org.welrano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LowThreadFactoryTest {

    @Test(timeout = 10000)
    public void interruptedCallerGetsItsThreadAndTheFactoryServesTheNextOne() throws Exception {
        Runnable idle = new Runnable() {
            @Override
            public void run() {
            }
        };
        LowThreadFactory factory = LowThreadFactory.getInstance();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Waits until every thread named LowThreadFactory is WAITING, so the interrupted
            // request below reaches an idle factory.
            while (t.getName().equals("LowThreadFactory") && (t.getState() != Thread.State.WAITING)) {
                Thread.sleep(10); // until the factory waits for a request
            }
        }
        Thread.currentThread().interrupt();
        Thread thread = factory.createThread(idle, "interrupted caller", true);
        // interrupted() also clears the flag, so the next createThread runs uninterrupted.
        assertTrue(Thread.interrupted());
        assertEquals("interrupted caller", thread.getName());
        assertEquals("next", factory.createThread(idle, "next", true).getName());
    }
}
