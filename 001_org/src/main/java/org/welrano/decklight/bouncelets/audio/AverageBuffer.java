package org.welrano.decklight.bouncelets.audio;

import java.util.Arrays;

/**
 * Keeps a history of values and provides an average
 *
 * Use this class to eliminate noise from measurements.
 *
 */
public class AverageBuffer {
    /**
     * The running sum is updated incrementally on each push, so it stays consistent only while
     * every change to values also adjusts sum.
     */
    private int size;
    private float[] values;
    private int index;
    private float sum = 0.0f;

    public AverageBuffer(int size) {
        this.size = size;
        values = new float[size];
        index = 0;
    }

    public void push(double value) {
        push((float) value);
    }

    public void push(float value) {
        // Subtract the slot being overwritten before storing, so sum always equals the total of
        // all slots.
        sum -= values[index];
        values[index] = value;
        sum += value;
        index = (index+1) % size;
    }

    /**
     * Simple moving average over the buffer
     *
     * @return Average value (each value in the buffer weights equally)
     */
    public float getAverage() {
        // Divides by the full size even before the buffer has been filled, so early averages are
        // pulled toward the initial zeros; a size of zero yields NaN.
        return sum / size;
    }

    /**
     * Return the size of the buffer
     *
     * @return Number of past values my buffer contains
     */
    public int getSize() {
        return size;
    }


    /**
     * Keeps the newest values right-aligned in oldest-to-newest order and pads any new front slots
     * with the previous average; for example, growing from 2 to 4 with an average of 3 gives [3,
     * 3, old0, old1].
     */
    public void setSize(int size) {
        if(size == this.size)
            return;

        float[] old = values;
        float average = getAverage();
        this.size = size;
        values = new float[size];

        int min = size < old.length ? size : old.length;
        int offset = size - min;

        for(int i = 0; i < min; i++)
            values[i + offset] = old[(index+old.length-min+i)%old.length];
        for(int i = 0; i < offset; i++)
            values[i] = average;

        // The sum is rebuilt from scratch because truncation drops values that the incremental sum
        // still contains.
        sum = 0.0f;
        for(int i = 0; i < size; i++)
            sum += values[i];

        index = 0;
    }

    /**
     * Fill the buffer with the given value and set the index to zero
     * @param value Value every slot of the buffer gets
     */
    public void resetTo(float value) {
        Arrays.fill(values,value);
        // Uses values.length rather than size; the two agree because setSize always reallocates
        // the array to the new size.
        sum = value * values.length;
        index = 0;
    }

    /**
     * Increase all values in the array
     * @param amount Amount added to each value
     */
    public void raiseBy(float amount) {
        for(int i = 0; i < size; i++) {
            values[i] += amount;
            sum += amount;
        }
    }
}
