/*
 * Moving average of complex values over a circular window. Each push takes the oldest slot out of
 * a running sum and adds the new value, and getAverage scales that sum by 1/size.
 */
package org.welrano.decklight.bouncelets.audio;

import org.welrano.common.math.Cmplx;

/**
 * Keeps a history of complex values and provides an average.
 * 
 */
public class CmplxAverageBuffer {
    private int size;
    private Cmplx[] values;
    private int index;
    private Cmplx sum = Cmplx.newCmplx();
    private Cmplx result = Cmplx.newCmplx();

    public CmplxAverageBuffer(int size) {
        this.size = size;
        values = Cmplx.newArray(size);
        index = 0;
    }

    public void push(Cmplx value) {
        sum.sub(values[index]);
        values[index].set(value);
        sum.add(value);
        index++;
        if(index >= size)
            index = 0;
    }

    /**
     * Returns the same result object on every call, so its contents change on the next call.
     */
    public Cmplx getAverage() {
        result.set(sum);
        result.mul(1.0f / size);
        return result;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        if(size == this.size)
            return;

        Cmplx[] old = values;
        Cmplx average = getAverage();
        this.size = size;
        values = Cmplx.newArray(size);

        int min = size < old.length ? size : old.length;
        int offset = size - min;

        for(int i = 0; i < min; i++)
            values[i + offset].set(old[(index + old.length - min + i) % old.length]);

        // Padding new front slots with the previous average stops growth from pulling the average
        // toward zero.
        for(int i = 0; i < offset; i++)
            values[i].set(average);

        // The sum is rebuilt from the new slots rather than adjusted.
        sum.set(0.0f, 0.0f);
        for(int i = 0; i < size; i++)
            sum.add(values[i]);

        index = 0;
    }

}
