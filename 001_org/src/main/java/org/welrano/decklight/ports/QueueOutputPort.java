/*
 * Keeps, besides the latest value, every value written within the same cycle time, so queue inputs
 * can take them all instead of only the last one.
 */
package org.welrano.decklight.ports;

import java.util.LinkedList;
import java.util.Queue;

public class QueueOutputPort<E> extends ValueOutputPort<E> {

    private final Queue<E> queue = new LinkedList<E>();

    /**
     * At -1, a first write at time 0 or later starts a new batch.
     */
    private double lastCycleTime = -1;
    
    
    public QueueOutputPort(Class<E> dataType, String name, String description) {
        super(dataType, name, description);
    }


    @Override
    public void write(E data) {
        double cycleTime = this.getBouncelet().getTime();
        // A later time drops the previous cycle's values before this one is queued; writes at an
        // equal time append.
        if(cycleTime > lastCycleTime) {
            lastCycleTime = cycleTime;
            queue.clear();
        }
        super.write(data);
        queue.offer(data);
    }


    /**
     * Returns the live queue; readers iterate it without removing items.
     */
    Queue<E> getQueue() {
        return queue;
    }
}
