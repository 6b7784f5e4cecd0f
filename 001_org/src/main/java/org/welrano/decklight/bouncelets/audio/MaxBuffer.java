package org.welrano.decklight.bouncelets.audio;

import java.util.Arrays;

/**
 * Keeps a history of values and provides the maximum.
 * 
 */
public class MaxBuffer {
    /**
     * max is cached and updated lazily; it stays exact only because push rescans whenever the slot
     * holding the max value is overwritten.
     */
    private int size;
    private float[] values;
    private int index;
    private float max;

    public MaxBuffer(int size, float initValues) {
        this.size = size;
        values = new float[size];
        index = 0;
        Arrays.fill(values, initValues);
        max = initValues;
    }

    public float push(float value) {
        float old = values[index];
        values[index] = value;
        index++;
        if(index >= size)
            index = 0;

        // A new value larger than the current max simply replaces it, with no scan needed.
        if(value > max) {
            max = value;

        }else if(old == max && values[index] != max) {
            // We just pushed the max out and the next value isn't the max
            // Find another max
            max = recalc();
        }

        return max;
    }

    public double push(double value) {
        return push((float) value);
    }

    private float recalc() {
        // This scans the whole array, so any removal of the max makes the push cost O(size).
        float result = Float.NEGATIVE_INFINITY;
        for(int i = 0; i < values.length; i++)
            if(values[i] > result)
                result = values[i];
        return result;
    }

    /**
     * Increase all values in the array
     * @param amount Amount added to each value
     */
    public void raiseBy(float amount) {
        for(int i = 0; i < size; i++)
            values[i] += amount;
        // max shifts by the same amount, so no rescan is needed.
        max += amount;
    }

    /**
     * Get the current max value of the buffer. The value returned by this method
     * is only guaranteed to be valid until the next push.
     *
     * @return The current maximum
     */
    public float getMax() {
        return max;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        if(size == this.size)
            return;

        float[] old = values;
        this.size = size;
        values = new float[size];

        int min = size < old.length ? size : old.length;
        int offset = size - min;

        for(int i = 0; i < min; i++)
            values[i + offset] = old[(index+old.length-min+i)%old.length];
        for(int i = 0; i < offset; i++)
            values[i] = max;

        //Recalculate?
        if(size < old.length)
            max = recalc();
        index = 0;
    }

    /**
     * Fill the buffer with the given value and set the index to zero
     * @param value Value every slot of the buffer gets
     */
    public void resetTo(float value) {
        Arrays.fill(values,value);
        max = value;
        index = 0;
    }
}
