package org.welrano.decklight.ports;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Input port that buffers every written or pulled value in FIFO order, so a reader sees each value
 * once instead of only the latest.
 */
public class QueueInputPort<E> extends InputPort<E> {
    
    private final Queue<E> queue = new LinkedList<E>();

    /** Values written to the source since the last pull; they are the last ones in its queue. */
    private int nbNew = 0;
    
    public QueueInputPort(
            boolean isSpeedModifier,
            Class<E> dataType, String name, String description,
            E defaultValue,
            boolean isResetOnDisconnect, E minValue, E maxValue) {
        super(isSpeedModifier, dataType, name, description, defaultValue,
                isResetOnDisconnect, minValue, maxValue);
    }

    public QueueInputPort(
            boolean isSpeedModifier,
            Class<E> dataType, String name, String description,
            E defaultValue, boolean isResetOnDisconnect) {
        super(isSpeedModifier, dataType, name, description, defaultValue,
                isResetOnDisconnect);
    }

    public QueueInputPort(
            boolean isSpeedModifier,
            Class<E> dataType, String name, String description,
            E defaultValue, E minValue, E maxValue) {
        super(isSpeedModifier, dataType, name, description, defaultValue,
                minValue, maxValue);
    }

    public QueueInputPort(
            boolean isSpeedModifier,
            Class<E> dataType, String name, String description,
            E defaultValue) {
        super(isSpeedModifier, dataType, name, description, defaultValue);
    }

    public QueueInputPort(
            boolean isSpeedModifier, Class<E> dataType, String name,
            String description) {
        super(isSpeedModifier, dataType, name, description);
    }

    public QueueInputPort(
            Class<E> dataType, String name, String description,
            E defaultValue,
            boolean isResetOnDisconnect, E minValue, E maxValue) {
        super(dataType, name, description, defaultValue,
                isResetOnDisconnect, minValue, maxValue);
    }

    public QueueInputPort(
            Class<E> dataType, String name, String description,
            E defaultValue, boolean isResetOnDisconnect) {
        super(dataType, name, description, defaultValue, isResetOnDisconnect);
    }

    public QueueInputPort(Class<E> dataType, String name, String description,
            E defaultValue, E minValue, E maxValue) {
        super(dataType, name, description, defaultValue, minValue, maxValue);
    }

    public QueueInputPort(Class<E> dataType, String name, String description,
            E defaultValue) {
        super(dataType, name, description, defaultValue);
    }

    public QueueInputPort(
            Class<E> dataType, String name, String description) {
        super(dataType, name, description);
    }

    
    /**
     * Each read consumes one queued value; once the queue is empty the last value keeps being
     * returned and the port stops reporting modified.
     */
    @Override
    public E read() {
        if(!queue.isEmpty()) {
            data = queue.remove();
        }
        // Checked after the removal so the modified flag stays set while more values are waiting.
        if(queue.isEmpty()) {
            setModified(false);
        }
        return data;
    }
    
    @Override
    public void reset() {
        super.reset();
        // Null check because reset may be called from the superclass constructor before this field
        // is initialised.
        if(queue != null) {
            queue.clear();
        }
    }
    
    /**
     * The source marks its targets dirty once for each value written to it.
     */
    @Override
    void setDirty(boolean value) {
        super.setDirty(value);
        if(value) {
            nbNew++;
        }
    }
    
    /**
     * write the given value to this input and append it to input queue
     * 
     * @param data
     */
    @Override
    public void write(E data) {
        // The base write keeps the current value and modified state; the queue keeps the order of
        // writes.
        super.write(data);
        queue.offer(data);
    }
    
    
    /**
     * A queue source hands over the values written to it since the last pull; any other source
     * falls back to single-value transfer.
     */
    @Override
    public void readFromSource() {
        OutputPort<? extends E> source = this.getSource();
        if(source instanceof QueueOutputPort) {
            @SuppressWarnings("unchecked")
            QueueOutputPort<? extends E> queueSource = (QueueOutputPort<? extends E>)source;
            Queue<? extends E> queue = queueSource.getQueue();
            // Items are copied, not removed, so several targets can each read the same source
            // queue; those before the newest nbNew were taken by an earlier pull.
            int skip = queue.size() - nbNew;
            for(E item : queue) {
                if(skip-- <= 0) {
                    this.queue.offer(item);
                    setModified(true);
                }
            }
            nbNew = 0;
        } else {
            super.readFromSource();
        }
    }
}
