package org.welrano.decklight.bouncelets.audio;

import org.welrano.common.math.Cmplx;

/**
 * Keeps a history of spectra
 * 
 * 
 */
public class SpectrumBuffer {
    private final int nbBins;
    private int size;
    private final CmplxBuffer[] buffers;

    /**
     * Keeps one independent complex delay line per frequency bin, all sharing the same length.
     */
    public SpectrumBuffer(int nbBins, int size) {
        this.nbBins = nbBins;
        this.size = size;
        buffers = new CmplxBuffer[nbBins];
        for(int i = 0; i < nbBins; i++)
            buffers[i] = new CmplxBuffer(this.size);
    }

    public int getSize() {
        return size;
    }

    public int getNbBins() {
        return nbBins;
    }

    /**
     * The spectrum length must match nbBins exactly; each bin's value is copied into its own
     * buffer.
     */
    public void push(Cmplx[] spectrum) {
        if(spectrum.length != nbBins)
            throw new IllegalArgumentException();

        for(int i = 0; i < nbBins; i++)
            buffers[i].push(spectrum[i]);
    }

    /**
     * Get a value for one of the bins at the oldest time
     * 
     * @param bin Index of the bin
     * @return oldest spectrum data
     */
    public Cmplx peek(int bin) {
        // Returns the internal object, which the next push overwrites.
        return buffers[bin].peek();
    }

    /**
     * Set the current spectrum from the oldest entry in the buffer
     * 
     * @param target Array receiving one value per bin
     */
    public void peekInto(Cmplx[] target) {
        if(target.length != nbBins)
            throw new IllegalArgumentException();

        // Copies the values into the caller's existing objects, so every target element must be
        // non-null.
        for(int i = 0; i < nbBins; i++)
            target[i].set(buffers[i].peek());
    }

    /**
     * Resizing each bin follows the CmplxBuffer rules: the newest values are kept and zeros are
     * padded at the front.
     */
    public void setSize(int size) {
        this.size = size;
        for(CmplxBuffer buffer : buffers)
            buffer.setSize(size);
    }

}
