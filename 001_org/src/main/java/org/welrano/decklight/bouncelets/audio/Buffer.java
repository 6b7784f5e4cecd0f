/*
 * Fixed-length circular delay line for floats. Each push stores the new sample at index and
 * returns the sample it overwrites, which was pushed size calls earlier; until the buffer has
 * filled, that is zero. The array overloads feed samples through that same push, so the delay
 * state carries across calls. getPast reads history relative to index without moving it. setSize
 * rebuilds the array oldest-first and resets index to zero.
 */
package org.welrano.decklight.bouncelets.audio;

/**
 * Rectangular window buffer that also functions as a simple delay
 * 
 * 
 */
public class Buffer {
    private int size;
    private float[] values;
    private int index;

    public Buffer(int size) {
        this.size = size;
        values = new float[size];
        index = 0;
    }

    public double push(double value) {
        return push((float) value);
    }

    public float push(float value) {
        // With no storage the sample passes straight through undelayed; without this check
        // values[index] would be out of bounds.
        if(size == 0)
            return value;

        float old = values[index];
        values[index] = value;

        //move index
        index++;
        if(index >= size)
            index = 0;

        return old;
    }

    public float peek() {
        return values[index];
    }

    /**
     * Delays the array in place. The parameter shadows the field, so values here is the caller's
     * array.
     */
    public void pushArray(float[] values) {
        for(int i = 0; i < values.length; i++) {
            values[i] = push(values[i]);
        }
    }

    public void pushArray(float[] input, float[] output) {
        for(int i = 0; i < input.length; i++) {
            output[i] = push(input[i]);
        }
    }

    public void pushArray(float[] input, float[] output, int offset, int length) {
        for(int i = offset; i < offset + length; i++) {
            output[i] = push(input[i]);
        }
    }

    /**
     * The loop runs output.length times, so input needs at least inputOffset + output.length
     * elements.
     */
    public void pushArray(float[] input, int inputOffset, float[] output) {
        for(int i = 0; i < output.length; i++) {
            output[i] = push(input[i + inputOffset]);
        }
    }

    public void pushArray(float[] input, float[] output, int inputOffset, int outputOffset, int length) {
        for(int i = 0; i < length; i++) {
            output[i + outputOffset] = push(input[i + inputOffset]);
        }
    }

    /**
     * Adds the delayed samples onto output instead of overwriting it, which lets several delayed
     * streams be summed into one array.
     */
    public void pushArrayAdd(float[] input, float[] output, int inputOffset, int outputOffset, int length) {
        for(int i = 0; i < length; i++) {
            output[i + outputOffset] += push(input[i + inputOffset]);
        }
    }

    /**
     * Get a value in the past
     * 
     * @param time The number of pushes in the past
     * @return The value pushed that many pushes ago
     */
    public float getPast(int time) {
        if(time <= 0)
            throw new IllegalArgumentException("Time must be positive");
        if(time > size)
            throw new IllegalArgumentException("Time is greater than my size");

        // With size 4 and index 1, time 1 gives (1+4-1)%4 = 0, the slot written last; time 4 gives
        // 1, the oldest slot.
        int index = (this.index + size - time) % size;
        return values[index];
    }

    public int getSize() {
        return size;
    }

    /**
     * Shrinking keeps only the newest min values, whereas growing puts zero padding in front of the
     * old contents.
     */
    public void setSize(int size) {
        if(size == this.size)
            return;

        float[] old = values;
        this.size = size;
        values = new float[size];

        int min = size < old.length ? size : old.length;
        int offset = size - min;

        // Copies the newest min values, oldest first. With old length 4, index 1 and new size 2,
        // slots 3 and then 0 are copied, the two most recent writes. The index reset then makes
        // the next push overwrite the oldest kept value.
        for(int i = 0; i < min; i++)
            values[i + offset] = old[(index+old.length-min+i)%old.length];

        index = 0;
    }

}
