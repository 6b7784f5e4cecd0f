package org.welrano.common.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadPoolTest {

    @Test(timeout = 20000)
    public void runsBatchesWithNestedBatchesThenDisposeEndsItsThreads() {
        final AtomicInteger done = new AtomicInteger();
        // Each task counts once in its inner task and once itself: 20 tasks give 40.
        Task[] tasks = new Task[20];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = new Task() {
                @Override
                public void run() {
                    // a pool thread waiting for a nested batch works through the queue meanwhile
                    Task inner = new Task() {
                        @Override
                        public void run() {
                            done.incrementAndGet();
                        }
                    };
                    // A nested batch from a pool thread; the timeout catches a deadlock here.
                    ThreadPool.executeAndWait(inner);
                    done.incrementAndGet();
                }
            };
        }
        ThreadPool.executeAndWait(tasks);
        assertEquals(40, done.get());

        // an interrupted caller still gets the whole batch run, and keeps its interrupt
        Thread.currentThread().interrupt();
        ThreadPool.executeAndWait(tasks);
        // interrupted() also clears the flag, so the thread leaves this step uninterrupted.
        assertTrue(Thread.interrupted());
        // The second batch adds 40 more.
        assertEquals(80, done.get());

        // the pool is not used after this in the test JVM
        ThreadPool.dispose();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // No pool thread may be alive once dispose returns.
            assertFalse(t.getName(), t.getName().startsWith("PoolThread-") && t.isAlive());
        }
    }
}
