package org.welrano.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

/**
 * This singleton creates threads on behalf of callers from its own background
 * thread.
 * 
 */
public class LowThreadFactory implements Runnable {

    private static LowThreadFactory instance;

    private Thread thread;
    /**
     * Synchronous queues hand each request and its thread directly between caller and factory
     * thread.
     */
    private BlockingQueue<ThreadInfo> requests = new SynchronousQueue<ThreadInfo>();
    private BlockingQueue<Thread> responses = new SynchronousQueue<Thread>();

    private class ThreadInfo {

        public final Runnable runnable;
        public final String name;
        public final boolean isDaemon;

        public ThreadInfo(Runnable runnable, String name, boolean isDaemon) {
            this.runnable = runnable;
            this.name = name;
            this.isDaemon = isDaemon;
        }
    }

    /**
     * Initializes a new instance of <tt>LowThreadFactory</tt>.
     */
    private LowThreadFactory() {
        thread = new Thread(this);
        thread.setName("LowThreadFactory");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Obtain the single instance of the LowThreadFactory.
     * 
     * @return instance of the LowThreadFactory
     */
    public synchronized static LowThreadFactory getInstance() {
        if (instance == null) {
            instance = new LowThreadFactory();
        }
        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        while (true) {
            try {
                ThreadInfo info = requests.take();
                // New threads are created on the factory thread, so they inherit its group,
                // priority and context rather than the caller's.
                Thread t = new Thread(info.runnable);
                t.setName(info.name);
                t.setDaemon(info.isDaemon);
                t.start();
                responses.put(t);
            } catch (InterruptedException ex) {
                // ignore
            }
        }
    }

    /**
     * Start a new thread, created from the factory's own thread.
     * 
     * @param runnable
     *            Runnable with code to execute
     * @param name
     *            name of the thread.
     * @param daemon
     *            if true, thread is marked as daemon, else not.
     * @return new started thread instance
     */
    public synchronized Thread createThread(Runnable runnable, String name, boolean daemon) {
        try {
            ThreadInfo info = new ThreadInfo(runnable, name, daemon);
            requests.put(info);
        } catch (InterruptedException ex) {
            // Interruption while waiting for the factory is turned into an InternalError.
            throw new InternalError();
        }
        // The request was taken, so the factory hands the started thread back: take it even when
        // interrupted, and keep the interrupt for the caller.
        boolean interrupted = false;
        Thread result = null;
        while (result == null) {
            try {
                result = responses.take();
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return result;
    }

}
