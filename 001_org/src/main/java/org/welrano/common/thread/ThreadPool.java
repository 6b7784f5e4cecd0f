package org.welrano.common.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Pool with one thread per core that runs task batches and waits for them to finish. Nested calls
 * from pool threads help work through the queue.
 */
public class ThreadPool
{

    private static final int QUEUE_SIZE = 200;
    // singleton
    private static ThreadPool instance = null;
    // amount of pool threads
    private final int poolSize;
    // task queue
    private final BlockingQueue<Task> taskQueue;
    // thread pool threads
    private final Thread[] poolThreads;
    // set to false to terminate pool threads
    private volatile boolean active = true;

    private ThreadPool()
    {
        int nbCores = Runtime.getRuntime().availableProcessors();

        // With a single core no threads are started and executeAndWait0 runs tasks inline.
        poolSize = nbCores > 1 ? nbCores : 0;
        taskQueue = new ArrayBlockingQueue<Task>(QUEUE_SIZE, false);
        poolThreads = new Thread[poolSize];
        for (int i = 0; i < poolSize; i++)
        {
            Thread t = new PoolThread();
            poolThreads[i] = t;
            t.setName("PoolThread-" + i);
            t.start();
        }
    }

    private static synchronized ThreadPool instance()
    {
        if (instance == null)
        {
            instance = new ThreadPool();
        }
        return instance;
    }

    private class PoolThread
            extends Thread
    {

        @Override
        public void run()
        {
            while (active)
            {
                processTask(true);
            }
        }
    }

    private void processTask(boolean wait)
    {

        Task task = null;
        if (wait)
        {
            try
            {
                task = taskQueue.take();
            }
            catch (InterruptedException ex)
            {
                // Interrupts sent by dispose0 end the loop quietly; any other interrupt is logged
                // and the thread keeps polling.
                if (!active)
                {
                    return; // Terminated
                }
                ex.printStackTrace();
            }
        }
        else
        {
            task = taskQueue.poll(); // Don't wait if no task available
        }
        if (task == null)
        {
            return; // Interrupted or no task available
        }
        try
        {
            task.run(); // Run the task
        }
        finally
        {
            // Counts down even when run throws, so waiters are never left blocked by a failing
            // task.
            task.setTerminated(); // Signal task termination
        }
    }

    /*
     * Adds a task to the queue. Pool threads never block but process other tasks while the queue is full.
     */
    protected void execute(Task task)
    {
        // A pool thread blocking on a full queue could deadlock the pool, so it runs queued tasks
        // instead until there is room.
        boolean nested = Thread.currentThread() instanceof PoolThread;
        if (nested)
        {
            while (!taskQueue.offer(task))
            {
                processTask(false); // Queue full, process other task.
            }
        }
        else
        {
            try
            {
                taskQueue.put(task);
            }
            catch (InterruptedException ex)
            {
                // The batch counts on this task: queue it anyway, then keep the interrupt for the caller.
                execute(task);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Waits for the countdown latch to count to zero.
     */
    protected void waitFor(CountDownLatch latch)
    {
        boolean nested = Thread.currentThread() instanceof PoolThread;
        try
        {
            if (nested)
            {
                // A zero timeout polls the latch; a pool thread keeps running other tasks while it
                // waits, so nested batches can always progress.
                while (!latch.await(0L, TimeUnit.NANOSECONDS))
                {
                    processTask(false); // Not completed, process some task.
                }

            }
            else
            {
                latch.await();
            }
        }
        catch (InterruptedException ex)
        {
            // The batch is still running: wait for its end, then keep the interrupt for the caller.
            waitFor(latch);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Executes the task and waits for their completion.
     */
    protected void executeAndWait0(Task... tasks)
    {
        // Inline runs never set the latch, so setTerminated is never called on these tasks.
        if (poolSize <= 1)
        {
            // Single threaded execution
            for (Task task : tasks)
            {
                task.run();
            }
            return;
        }
        // Use concurrent execution
        CountDownLatch latch = new CountDownLatch(tasks.length);
        for (Task task : tasks)
        {
            task.setLatch(latch);
            execute(task);
        }
        waitFor(latch);
    }

    /**
     * Executes the task and waits for their completion.
     */
    public static void executeAndWait(Task... tasks)
    {
        instance().executeAndWait0(tasks);
    }

    private void dispose0()
    {
        // Must be cleared before the interrupts so that woken threads see it and exit.
        active = false;
        for (Thread t : poolThreads)
        {
            t.interrupt();
            try
            {
                t.join(3000);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shut down all threads.
     */
    public static synchronized void dispose()
    {
        instance().dispose0();
        instance = null; // a later batch starts a new pool
    }
}
