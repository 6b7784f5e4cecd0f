/*
 * Mixes a dry copy of the input, scaled by a base gain, with weighted filter outputs, ramping
 * every gain linearly from a start to an end value over one block. update with arguments moves the
 * old end values to the start and sets new end values. apply and split run the ramp and then call
 * the no-argument update, so later blocks hold the end values steady.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

public class EqualizerEngine {

    private static final double CORRECTION = 0.699999988079071;
    private double baseGainBeg;
    private double baseGainEnd;

    private ButterworthEngine[] filters;
    private double[] filterGainsBeg;
    private double[] filterGainsEnd;

    public EqualizerEngine(ButterworthEngine[] filters, double[] filterGains, double baseGain) {
        assert (filters.length == filterGains.length);
        this.filters = filters;
        this.filterGainsBeg = filterGains;
        this.filterGainsEnd = filterGains;
        this.baseGainBeg = baseGain;
        this.baseGainEnd = baseGain;
    }

    public double getBaseGainBeg() {
        return baseGainBeg;
    }

    public double getBaseGainEnd() {
        return baseGainEnd;
    }
    
    public ButterworthEngine[] getFilters() {
        return filters;
    }

    public double[] getBegGains() {
        return filterGainsBeg;
    }

    public double[] getEndGains() {
        return filterGainsEnd;
    }

    public void update(double newBaseGain, double[] newFilterGains) {
        baseGainBeg = baseGainEnd;
        baseGainEnd = newBaseGain;
        filterGainsBeg = filterGainsEnd;
        filterGainsEnd = newFilterGains;
    }
    
    public void update() {
        baseGainBeg = baseGainEnd;
        filterGainsBeg = filterGainsEnd;
    }

    /**
     * The dry part is written into output first, and output is then passed to each filter's
     * processWeighted with its start and end weights times CORRECTION. A base gain going from 0 to
     * 1 over 100 samples scales the samples by 0, 0.01 and so on up to 0.99.
     */
    public void apply(float[] input, float[] output) {
        double begGain = getBaseGainBeg();
        double endGain = getBaseGainEnd();
        double incr = (endGain - begGain) / input.length;
        for (int i =0;i<input.length; i++) {
            output[i] = input[i] * (float) begGain;
            begGain += incr;
        }
        ButterworthEngine[] filters = getFilters();
        double[] begGains = getBegGains();
        double[] endGains = getEndGains();
        assert (begGains.length == endGains.length);
        assert (filters.length == endGains.length);
        for (int i=0; i<filters.length; i++) {
            filters[i].processWeighted(input, output, (float) (begGains[i] * CORRECTION),  (float) (endGains[i] * CORRECTION));
        }
        update();
    }
    
    /**
     * bands needs one row per filter, each at least as long as input. The gains are consumed here
     * as in apply, so running apply and split on the same block leaves the ramp to the first call
     * only.
     */
    public void split(float[] input, float[][] bands) {
        assert(bands.length == filters.length);
        // Each band gets the whole dry part scaled by N/2, so with 10 bands it is scaled by 5.
        // Band outputs are not intended to sum to apply's output.
        float correction = filters.length/2f;
        double begGain = getBaseGainBeg();
        double endGain = getBaseGainEnd();
        double incr = (endGain - begGain) / input.length;
        for (int i=0; i<input.length; i++) {
            for (int b=0; b<filters.length; b++) {
                bands[b][i] = input[i] * (float) begGain * correction;                
            }
            begGain += incr;
        }
        ButterworthEngine[] filters = getFilters();
        double[] begGains = getBegGains();
        double[] endGains = getEndGains();
        assert (begGains.length == endGains.length);
        assert (filters.length == endGains.length);
        for (int b=0; b<filters.length; b++) {
            filters[b].processWeighted(input, bands[b], (float) (begGains[b] * CORRECTION * correction),  (float) (endGains[b] * CORRECTION* correction));
        }
        update();
    }

}
