/*
 * Runs a low-priority daemon thread that, every 30 seconds or when woken through
 * detectDeadlocksNow, asks the platform thread MX bean for threads deadlocked on object monitors.
 * When any are found it gathers their ThreadInfo, passes it to a Callback and stops.
 * DefaultCallback prints each thread's stack, held locks and blocker to standard error, followed
 * by the event trace. The wait lock is static, so one wake-up call reaches every detector. main
 * builds a two-thread lock-order deadlock to exercise it.
 */
package org.welrano.common.thread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.List;

import org.welrano.common.log.Debug;
import org.welrano.common.log.EventTrace;
import org.welrano.common.log.LogEntry;
import org.welrano.common.log.LogFormatter;
import org.welrano.common.utils.Platform;

public class DeadlockDetector
        extends Thread
{
    private static final int DETECTION_PERIOD = 30000; // 30s; default detection cycle
    private final ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
    private final Callback callback;
    /**
     * Static so detectDeadlocksNow can wake detectors without a reference to any of them.
     */
    private static final Object lock = new Object();

    public interface Callback
    {
        void threadsDeadlocked(ThreadInfo[] threads);
    }

    public DeadlockDetector(Callback callback)
    {
        super("Deadlock detector");

        // Minimum priority and daemon status keep the checker from competing with work or keeping
        // the JVM alive.
        super.setPriority(Thread.MIN_PRIORITY);
        super.setDaemon(true);
        this.callback = callback;
    }

    @Override
    public void run()
    {
        while (true)
        {
            synchronized (lock)
            {
                try
                {
                    // A notifyAll on lock cuts this wait short and triggers an immediate check; an
                    // interrupt is printed and the check still runs.
                    lock.wait(DETECTION_PERIOD);
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }
            try
            {
                // The loop ends after the first reported deadlock or on an unsupported-operation
                // error; any other exception is printed and the next cycle proceeds.
                if (detectDeadlocks())
                {
                    return; // exit because a deadlock has been found
                }
            }
            catch (UnsupportedOperationException ex)
            {
                ex.printStackTrace();
                return; // exit
            }
            catch (Exception ex)
            {
                ex.printStackTrace(); // continue
            }
        }
    }

    /**
     * Wakes detectors currently waiting; a detector that is mid-check misses the signal and keeps
     * its next timed wait.
     */
    public static void detectDeadlocksNow()
    {
        synchronized (lock)
        {
            lock.notifyAll();
        }
    }

    private boolean detectDeadlocks()
    {
        // A null result means no monitor deadlock and is handled like an empty array.
        long[] ids = threadMxBean.findMonitorDeadlockedThreads();
        if (ids == null || ids.length == 0)
        {
            return false; // continue
        }

        ThreadInfo[] threads;
        // Before Java 6 the depth-limited overload fetches full stacks; later versions call the
        // three-argument overload by reflection, asking for locked monitors and synchronizers too.
        if (Platform.isBelowJava16())
        {
            threads = threadMxBean.getThreadInfo(ids, Integer.MAX_VALUE);
        }
        else
        {
            threads = (ThreadInfo[]) invokeMethod(
                    ThreadMXBean.class, threadMxBean,
                    "getThreadInfo",
                    new Class[]
                    {
                        long[].class, boolean.class, boolean.class
                    },
                    new Object[]
                    {
                        ids, true, true
                    });
        }

        // A failed reflective call yields null, so nothing is reported and detection continues.
        if (threads == null)
        {
            return false;
        }

        // deadlock found, exit detection thread
        callback.threadsDeadlocked(threads);
        return true;
    }

    public static class DefaultCallback
            implements Callback
    {
        @Override
        public void threadsDeadlocked(ThreadInfo[] threads)
        {
            System.err.println("*** Deadlock detected ***");

            for (ThreadInfo thread : threads)
            {
                // Entries can be null for threads that ended after detection.
                if (thread != null)
                {

                    System.err.println("Thread " + thread.getThreadId() + ": " + thread.getThreadName());

                    // print stack trace
                    System.err.println(" Stack Trace:");
                    StackTraceElement[] stack = thread.getStackTrace();
                    if (stack != null)
                    {

                        for (StackTraceElement item : stack)
                        {
                            System.err.println("  " + item.toString());
                        }
                    }

                    if (!Platform.isBelowJava16())
                    {
                        // java version is 1.6 or above, we also print monitor and locks
                        System.err.println(" Monitors:");
                        Object[] monitors = (Object[]) invokeMethod(ThreadInfo.class, thread, "getLockedMonitors", new Class[0], new Object[0]);

                        if (monitors != null)
                        {
                            for (Object monitor : monitors)
                            {
                                System.err.println("  " + monitor.toString());
                            }
                        }

                        System.err.println(" Locks:");
                        Object[] locks = (Object[]) invokeMethod(ThreadInfo.class, thread, "getLockedSynchronizers", new Class[0], new Object[0]);
                        if (locks != null)
                        {

                            for (Object lock : locks)
                            {
                                System.err.println("  " + lock.toString());
                            }
                        }
                    }

                    String lockName = thread.getLockName();
                    if (lockName != null)
                    {
                        System.err.println(" Blocked on " + lockName);
                    }
                    long blockedBy = thread.getLockOwnerId();
                    // getLockOwnerId returns -1 when no thread owns the lock this thread waits
                    // for.
                    if (blockedBy >= 0)
                    {
                        System.err.println(" Blocked by thread " + blockedBy);
                    }
                }
            }
            System.err.println("*** Event log ***");
            List<LogEntry> logEntries = EventTrace.getLogEntries();
            for (LogEntry entry : logEntries)
            {
                System.err.println(entry.toString());
            }
            System.err.println("*** End of Deadlock report ***");
        }
    }

    /**
     * Looks up a public method by name and parameter types and invokes it; any failure is printed
     * to standard error and turned into null, which callers treat as no data.
     */
    private static Object invokeMethod(Class<?> type, Object that, String methodName, Class<?>[] argTypes, Object[] args)
    {
        try
        {
            Method method = type.getMethod(methodName, argTypes);
            return method.invoke(that, args);
        }
        catch (Exception ex)
        {
            System.err.println("Error invoking " + that.getClass().getName() + "#" + methodName + ":");
            ex.printStackTrace();
            return null;
        }
    }

    public static void main(String[] args)
    {
        LogFormatter.setup();
        DeadlockDetector dld = new DeadlockDetector(new DefaultCallback());
        dld.start();
        
        final Object lock1 = new Object();
        final Object lock2 = new Object();
        // t1 takes lock1 then lock2 while t2 takes them in reverse order; the two-second sleeps
        // make each hold its first lock when requesting the second, so both block forever.
        Thread t1 = new Thread()
        {
            @Override
            public void run()
            {
                synchronized (lock1)
                {
                    ThreadUtils.sleep(2000);
                    synchronized (lock2)
                    {
                        ThreadUtils.sleep(2000);
                    }
                }
            }
        };
        Thread t2 = new Thread()
        {
            @Override
            public void run()
            {
                synchronized (lock2)
                {
                    ThreadUtils.sleep(2000);
                    synchronized (lock1)
                    {
                        ThreadUtils.sleep(2000);
                    }
                }
            }
        };
        Debug.info("Starting thread 1");        
        Debug.info("Starting thread 2");        
        t1.start();
        t2.start();  
        
        // wait for threads
        ThreadUtils.join(t1, 10000);
        // Each join gives up after ten seconds; t1 and t2 are non-daemon and stay blocked, so the
        // JVM keeps running and the detector reports at its first 30-second check.
        ThreadUtils.join(t2, 10000);     
    }
}
