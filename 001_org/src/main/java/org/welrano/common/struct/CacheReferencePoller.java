/*
 * Lazily created singleton that owns the reference queue shared by every CacheMap, plus a thread
 * that waits on that queue. Each round blocks for one cleared reference, drains the rest without
 * blocking and disposes each one. It then calls sizeChanged once per affected map while holding
 * that map's lock.
 */
package org.welrano.common.struct;

import java.lang.ref.ReferenceQueue;
import java.util.IdentityHashMap;
import java.util.Map;

public class CacheReferencePoller implements Runnable
{
    private static CacheReferencePoller instance;

    public static synchronized CacheReferencePoller getInstance()
    {
        if (instance == null)
        {
            instance = new CacheReferencePoller();
        }
        return instance;
    }

    private final ReferenceQueue<?> queue = new ReferenceQueue<Object>();

    private CacheReferencePoller()
    {
        Thread t = new Thread(this);
        t.setName("CacheMap Reference Poller");
        // The thread is a daemon, so it does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    public ReferenceQueue<?> getQueue()
    {
        return queue;
    }

    @Override
    public void run()
    {
        while (true)
        {
            try
            {
                CacheReference<?, ?> item = (CacheReference<?, ?>) queue.remove();
                // Keyed by identity because CacheMap.equals compares contents, and two distinct
                // maps with equal contents must each be visited.
                Map<CacheMap<?, ?>, Boolean> maps = new IdentityHashMap<>();
                while (item != null)
                {
                    maps.put(item.getCacheMap(), true);
                    item.dispose();
                    item = (CacheReference<?, ?>) queue.poll();
                }
                for (CacheMap<?, ?> cacheMap : maps.keySet())
                {
                    synchronized (cacheMap)
                    {
                        cacheMap.sizeChanged();
                    }
                }
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
