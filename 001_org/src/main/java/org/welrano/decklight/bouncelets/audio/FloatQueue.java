package org.welrano.decklight.bouncelets.audio;

/**
 * A fixed-capacity FIFO ring; readPos plus size always equals writePos modulo capacity.
 */
public class FloatQueue {
    private final float[] data;
    private final int capacity;

    private int readPos;
    private int writePos;
    private int size;

    public FloatQueue(int capacity) {
        this(0,capacity);
    }

    /**
     * The first initSize slots start as zeros that are ready to read, which gives an initial delay
     * of initSize samples.
     */
    public FloatQueue(int initSize, int capacity) {
        if(initSize > capacity)
            throw new IllegalArgumentException();
        this.capacity = capacity;

        data = new float[capacity];
        writePos = initSize;
        readPos = 0;
        size = initSize;
    }

    public int getSize() { return size; }
    public int getCapacity() {return capacity; }

    public void push(float value) {
        if(size >= capacity)
            throw new IllegalStateException("Buffer overflow");

        data[writePos] = value;
        writePos = (writePos + 1) % capacity;
        size++;
    }

    /**
     * Copy all of the target values to the buffer
     * @param values
     * @throws IllegalStateException If the buffer would overflow
     */
    public void pushArray(float[] values) {
        pushArray(values,values.length);
    }

    /**
     * Copy all of the target values to the buffer
     * @param values Source array
     * @param size Number of values to copy
     * @throws IllegalStateException If the buffer would overflow
     */
    public void pushArray(float[] values, int size) {
        // The check runs before any data is copied, so an overflow leaves the queue unchanged.
        if(this.size + size > capacity)
            throw new IllegalStateException("Buffer overflow");

        this.size += size;

        int bufferOffset = 0;
        while(size > 0) {
            // Copies in at most two chunks, split at the array end; for example, with capacity 8,
            // writePos 6 and size 5, it copies 2 values, then 3 starting at slot 0.
            int copy = Math.min(size,capacity-writePos);
            System.arraycopy(values,bufferOffset,data,writePos,copy);
            writePos = (writePos + copy) % capacity;

            size -= copy;
            bufferOffset += copy;
        }
    }

    /**
     * Get the first element of the buffer
     */
    public float peek(){
        if(size == 0)
            throw new IllegalStateException("Buffer underflow");

        return data[readPos];
    }

    /**
     * Removes a single element from the buffer and returns it
     */
    public float pop() {
        if(size == 0)
            throw new IllegalStateException("Buffer underflow");

        float result = data[readPos];
        size--;
        readPos = (readPos + 1) % capacity;

        return result;
    }

    public void popArray(float[] target) {
        popArray(target,0,target.length);
    }

    public void popArray(float[] target, int targetOffset, int length) {
        if(this.size < length)
            throw new IllegalStateException("Buffer underflow");

        // Reserves the count before copying; the loop wraps the same way as pushArray, at most two
        // chunks.
        this.size -= length;

        while(length > 0) {
            int copy = Math.min(length,capacity-readPos);
            System.arraycopy(data,readPos,target,targetOffset,copy);
            readPos = (readPos + copy) % capacity;

            length -= copy;
            targetOffset += copy;
        }
    }

    @Override
    public String toString() {
        return "FloatQueue{" +
                "capacity=" + capacity +
                ",size=" + size +
                "}";
    }
}
