/*
 * Splits a sample stream into three bands with one Butterworth lowpass and one Butterworth
 * highpass engine, taking the middle band as what remains after subtracting both. apply mixes the
 * bands back with levels that ramp over a block, split writes the raw bands, and sledgehammer
 * mixes them with a fixed formula. All three advance the same two filter engines.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

public class DjEngine {

    private final double lowFrequencyCut;
    private final double highFrequencyCut;
    private final ButterworthEngine lowpass;
    private final ButterworthEngine highpass;
    /**
     * Levels at the start of the next apply; each setter moves the current level here before
     * storing the new one.
     */
    private float prevLowLevel = 1f;
    private float prevMidLevel = 1f;
    private float prevHighLevel = 1f;
    private float lowLevel = 1f;
    private float midLevel = 1f;
    private float highLevel = 1f;

    public DjEngine(double lowFrequencyCut, double highFrequencyCut) {
        this.lowFrequencyCut = lowFrequencyCut;
        this.highFrequencyCut = highFrequencyCut;
        lowpass = ButterworthEngine.getLowpassFilter(lowFrequencyCut);
        highpass = ButterworthEngine.getHighpassFilter(highFrequencyCut);
    }

    public double getLowFrequencyCut() {
        return lowFrequencyCut;
    }

    public double getHighFrequencyCut() {
        return highFrequencyCut;
    }

    public float getLowLevel() {
        return lowLevel;
    }

    public void setLowLevel(float lowLevel) {
        this.prevLowLevel = this.lowLevel;
        this.lowLevel = lowLevel;
    }

    public float getMidLevel() {
        return midLevel;
    }

    public void setMidLevel(float medLevel) {
        this.prevMidLevel = this.midLevel;
        this.midLevel = medLevel;
    }

    public float getHighLevel() {
        return highLevel;
    }

    public void setHighLevel(float highLevel) {
        this.prevHighLevel = this.highLevel;
        this.highLevel = highLevel;
    }

    /**
     * Call the setters before apply. With previous 1, new 0.5 and 256 samples the step is about
     * -0.00195 and the last sample's gain is near 0.502, so the new level is reached only in the
     * next block. prev is not reset here, so without another setter call the same ramp repeats.
     */
    public void apply(float[] input, float[] output) {
        assert (input.length == output.length);
        float curLowLevel = prevLowLevel;
        float curMidLevel = prevMidLevel;
        float curHighLevel = prevHighLevel;
        float incLowLevel = (lowLevel - prevLowLevel) / input.length;
        float incMidLevel = (midLevel - prevMidLevel) / input.length;
        float incHighLevel = (highLevel - prevHighLevel) / input.length;
        for (int i = 0; i < input.length; i++) {
            float sample = input[i];
            float low = lowpass.process(sample);
            float high = highpass.process(sample);
            // Because mid is the remainder, levels of 1 on all three bands give back the input
            // sample.
            float mid = sample - low - high;
            output[i] = curLowLevel * low + curHighLevel * high + curMidLevel * mid;
            curLowLevel += incLowLevel;
            curMidLevel += incMidLevel;
            curHighLevel += incHighLevel;
        }
    }

    public void split(float[] input, float[] lowOut, float[] midOut, float[] highOut) {
        for (int i = 0; i < input.length; i++) {
            float sample = input[i];
            float low = lowpass.process(sample);
            float high = highpass.process(sample);
            float mid = sample - low - high;
            lowOut[i] = low;
            midOut[i] = mid;
            highOut[i] = high;

        }
    }

    public void sledgehammer(float[] input, float[] output, float boost, float retain) {
        assert (input.length == output.length);
        for (int i = 0; i < input.length; i++) {
            float sample = input[i];
            float low = lowpass.process(sample);
            float high = highpass.process(sample);
            float mid = sample - low - high;
            // The mid band is weighted by the low band's current sample; with retain 1 and boost 0
            // the output is half the input.
            output[i] = 0.5f * retain * low + (0.5f + low * boost) * mid + 0.5f * high;
        }
    }
}
