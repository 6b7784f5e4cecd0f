/*
 * Frequency-shifts a signal given as two inputs by mixing them with a rotating sine and cosine
 * whose angle grows by rate each sample. setShift sets the sign and size of the shift, and process
 * writes the mix sample by sample while updateModulators advances the rotation. Sine and cosine
 * are updated with the angle-sum identities and recomputed exactly every RESET_COUNTDOWN steps.
 * Angle and countdown persist between calls, so the phase runs on from one block into the next.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.math.FastMath;

/** Shifts the frequency of a wave. */
public class DetuneEngine2 {

    /**
     * Number of cheap incremental steps taken between two exact sin/cos recomputations.
     */
    private static final int RESET_COUNTDOWN = 10000;
    private final double sampleRate;
    private double rate;
    private double angle;
    private double sinAngle;
    private double cosAngle;
    private double sinRate;
    private double cosRate;
    private int countDown;
    private boolean down;

    public DetuneEngine2(final double sampleRate) {
        this.sampleRate = sampleRate;
        // Starts with a full count, so the first exact recomputation comes after 10000 incremental
        // steps.
        this.countDown = RESET_COUNTDOWN;
    }

    public void setShift(final double shift) {
        final boolean down = shift < 0;
        // atan2(cos, sin) swaps the roles of sine and cosine, and process swaps its inputs on the
        // same sign change. So the mix is unchanged: out = in2·s + in1·c before becomes in1·c +
        // in2·s after.
        if (down != this.down && (cosAngle != 0 || sinAngle != 0)) {
            // Keep sinus-angle and flip direction of cos-angle between up and down
            angle = Math.atan2(cosAngle, sinAngle);
        }
        this.down = down;
        // Only the magnitude sets the rate, and the sign is kept in down. For example, a 100 Hz
        // shift at 48000 Hz gives 2π·100/48000 ≈ 0.0131 radians per sample.
        rate = 2 * Math.PI * Math.abs(shift) / this.sampleRate;

        // Recomputing from the angle also clears any drift left by the incremental updates.
        sinAngle = Math.sin(angle);
        cosAngle = Math.cos(angle);
        sinRate = Math.sin(rate);
        cosRate = Math.cos(rate);
    }

    public void process(final float[] input1, final float[] input2, final float[] output) {
        // All three arrays must have the same length, because the loop indexes them together up to
        // output.length.
        if (input1.length != input2.length || input1.length != output.length) {
            throw new IllegalArgumentException();
        }
        // Swapping which input is weighted by the sine reverses the direction of the shift.
        final float[] inp1 = down ? input1 : input2;
        final float[] inp2 = down ? input2 : input1;
        for (int i = 0; i < output.length; i++) {
            // Sinus angle
            output[i] = (inp1[i] * (float) sinAngle + inp2[i] * (float) cosAngle);
            // The rotation advances once per written sample.
            updateModulators();
        }
    }

    private void updateModulators() {

        // The angle is accumulated even on incremental steps, so that the exact recomputation
        // lands on the correct phase.
        angle += rate;

        // Once the count reaches zero, the angle is wrapped and sine and cosine are recomputed
        // exactly.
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
            double nextSin = sinAngle * cosRate + cosAngle * sinRate;
            // cos(x+y) = cos(x)*cos(y)-sin(x)*sin(y)
            double nextCos = cosAngle * cosRate - sinAngle * sinRate;

            sinAngle = nextSin;
            cosAngle = nextCos;
            // Counts down from 10000 to 0, which gives 10000 incremental steps between exact ones.
            countDown--;
        }
    }
}
