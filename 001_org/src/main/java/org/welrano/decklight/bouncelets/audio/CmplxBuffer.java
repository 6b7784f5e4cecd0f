package org.welrano.decklight.bouncelets.audio;

import org.welrano.common.math.Cmplx;

/**
 * Rectangular window buffer that also functions as a simple delay
 * 
 */
public class CmplxBuffer {
    private int size;
    private Cmplx[] values;
    private int index;

    public CmplxBuffer(int size) {
        this.size = size;
        values = Cmplx.newArray(size);
        index = 0;
    }

    /**
     * Push onto the buffer, overwriting the oldest value
     * @param value Value to copy into the buffer
     */
    public void push(Cmplx value) {
        if(size == 0)
            return;

        // The value is copied into an existing slot, so the caller may reuse its object after the
        // push.
        values[index].set(value);

        //move index
        index++;
        if(index >= size)
            index = 0;
    }

    /**
     * Get the oldest value in the buffer
     * @return The oldest value
     */
    public Cmplx peek() {
        // Returns the internal slot object itself, which will be overwritten by the next push;
        // callers must copy it if they need to keep it.
        return values[index];
    }


    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        if(size == this.size)
            return;

        Cmplx[] old = values;
        this.size = size;
        values = Cmplx.newArray(size);

        int min = size < old.length ? size : old.length;
        int offset = size - min;

        // Each old slot is copied into a new object created by newArray, so no slot is shared
        // between the two arrays.
        for(int i = 0; i < min; i++)
            values[i + offset].set(old[(index+old.length-min+i)%old.length]);

        index = 0;
    }


}
