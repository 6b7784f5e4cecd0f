/*
 * Static helpers that sleep, wait on a monitor or join a thread, logging an interrupt instead of
 * throwing it.
 */
package org.welrano.common.thread;

import org.welrano.common.log.Debug;

public class ThreadUtils
{

    public static void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
            // ignore
            Debug.warn(ex);
        }
    }

    /**
     * The caller must hold obj's monitor, otherwise Object.wait throws
     * IllegalMonitorStateException.
     */
    public static void wait(Object obj)
    {
        try
        {
            obj.wait();
        }
        catch (InterruptedException ex)
        {
            // ignore
            Debug.warn(ex);
        }
    }
    
    public static void join(Thread thread, long millis)
    {
        try
        {
            thread.join(millis);
        }
        catch (InterruptedException ex)
        {
            // ignore
            Debug.error(ex);
        }
    }
}
