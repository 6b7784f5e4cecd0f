/*
 * Runnable work unit whose latch, set by the pool, is counted down after run finishes.
 */
package org.welrano.common.thread;

import java.util.concurrent.CountDownLatch;

public abstract class Task
        implements Runnable
{

    private CountDownLatch latch;

    public abstract void run();

    void setLatch(CountDownLatch latch)
    {
        this.latch = latch;
    }

    void setTerminated()
    {
        latch.countDown();
    }
}
