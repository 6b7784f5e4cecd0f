package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.FilterEngine;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.HilbertEngine;
import org.welrano.math.FastMath;

/** Shifts the frequency of a wave. */
public class DetuneEngine {
    // TODO replace by BUTTER + MRE
    private static final double MIN_AUDIBLE = 15;
    /**
     * Upper edge in Hz for the low-pass used on upward shifts. A shift of 1000 Hz cuts everything
     * above 21000 Hz.
     */
    private static final double MAX_AUDIBLE = 22*1000;

    private static final int RESET_COUNTDOWN = 10000;
    private final HilbertEngine hilbert;
    private final double sampleRate;
    private final float[] hilbert1;
    private final float[] hilbert2;
    private final FilterEngine filter;
    private double rate;
    private double angle;
    private double sinAngle;
    private double cosAngle;
    private double sinRate;
    private double cosRate;
    private int countDown;
    private boolean down;

    public DetuneEngine(final double sampleRate,
                        final int blockSize,
                        final int filterStrength) {
        this.hilbert = new HilbertEngine(sampleRate);
        this.sampleRate = sampleRate;
        this.hilbert1 = new float[blockSize];
        this.hilbert2 = new float[blockSize];
        this.filter = new FilterEngine(filterStrength);
        // A per-instance starting point for the countdown, so that engines of several channels do
        // not all pay for the exact sin/cos resync in the same sample.
        countDown = Math.abs(hashCode()) % RESET_COUNTDOWN;
    }

    public void setShift(final double shift) {
        final boolean down = shift < 0;
        // When the direction changes, the two quadrature inputs swap roles. atan2 with swapped
        // arguments gives an angle whose sine equals the old cosine, so the oscillator continues
        // without a jump.
        if (down != this.down && (cosAngle != 0 || sinAngle != 0)) {
            // Keep sinus-angle and flip direction of cos-angle between up and down

            angle = Math.atan2(cosAngle, sinAngle);
        }
        // The filter is rebuilt on a change of direction or amount, or on the very first setup.
        if (down != this.down
            || rate != 2 * Math.PI * Math.abs(shift) / this.sampleRate
            || (cosAngle == 0 && sinAngle == 0)) {

            // Create the anti-aliasing filter.
            if (shift > 0) {
                // Remove the top frequencies so the will not wrap around.
                filter.initButterworthLow(AudioConfig.getSampleRate(),
                                          MAX_AUDIBLE - shift);
            } else {
                // Remove the bottom frequencies so the will not wrap around.
                filter.initButterworthHigh(AudioConfig.getSampleRate(),
                                           MIN_AUDIBLE - shift);
            }
            filter.clearHistory();
        }
        this.down = down;
        // Phase step per sample. For example, 100 Hz at 48000 Hz gives 2*PI*100/48000, about
        // 0.0131 rad.
        rate = 2 * Math.PI * Math.abs(shift) / this.sampleRate;

        sinAngle = Math.sin(angle);
        cosAngle = Math.cos(angle);
        sinRate = Math.sin(rate);
        cosRate = Math.cos(rate);
    }


    public void process(final float[] input,
                        final float[] output,
                        final boolean preFilter) {
        // The block length must equal the size the Hilbert buffers were allocated with.
        if (input.length != output.length
            || input.length != hilbert1.length) {
            throw new IllegalArgumentException();
        }
        if (preFilter) {
            // Pre-filter input
            filter.processButter(input, output);

            // Apply Hilbert filter to determine frequency shift
            hilbert.process(output, hilbert1, hilbert2);
        } else {
            // Apply Hilbert filter to determine frequency shift
            hilbert.process(input, hilbert1, hilbert2);
        }
        // The quadrature pair, not the pre-filtered output, drives the shift. output here only
        // serves as a scratch buffer for the filter.
        process(hilbert1, hilbert2, output);
    }

    public void process(final float[] hilbert1,
                        final float[] hilbert2,
                        final float[] output) {
        // Swapping the two quadrature signals selects the sign of the shift.
        final float[] inp1 = down ? hilbert1 : hilbert2;
        final float[] inp2 = down ? hilbert2 : hilbert1;
        for (int i = 0; i < output.length; i++) {
            // Sinus angle
            output[i] = (inp1[i] * (float) sinAngle
                       + inp2[i] * (float) cosAngle);
            updateModulators();
        }
    }

    public void processAdd(final float[] hilbert1,
                        final float[] hilbert2,
                        final float[] output) {
        final float[] inp1 = down ? hilbert1 : hilbert2;
        final float[] inp2 = down ? hilbert2 : hilbert1;
        // This loop is bounded by hilbert1, so output must be at least that long. Results are
        // added on top of what output already holds.
        for (int i = 0; i < hilbert1.length; i++) {
            // Sinus angle
            output[i] += (inp1[i] * (float) sinAngle
                       + inp2[i] * (float) cosAngle);
            updateModulators();
        }
    }

    private void updateModulators() {

        angle += rate;

        // Every RESET_COUNTDOWN samples the angle is wrapped and sin/cos are recomputed exactly.
        // This stops rounding errors in the incremental rotation from building up.
        if (countDown <= 0) {
            // Update using expensive sin/cos to reduce 'drift' making values slightly
            // larger than zero.
            angle = FastMath.wrap(angle);
            sinAngle = Math.sin(angle);
            cosAngle = Math.cos(angle);
            countDown = RESET_COUNTDOWN;
        } else {
            // Use incremental updates

            // sin(x+y) = sin(x)*cos(y)+cos(x)*sin(y)
            final double nextSin = sinAngle * cosRate  + cosAngle * sinRate;
            // cos(x+y) = cos(x)*cos(y)-sin(x)*sin(y)
            final double nextCos = cosAngle * cosRate  - sinAngle * sinRate;

            sinAngle = nextSin;
            cosAngle = nextCos;
            countDown--;
        }
    }
}
