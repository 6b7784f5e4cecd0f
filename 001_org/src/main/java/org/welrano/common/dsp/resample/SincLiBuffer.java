/*
 * Precomputes the non-negative half of a sinc kernel sin(πx)/(πx), sampled nbSamplesPerZeroCross
 * times per zero crossing, and stores it in the inherited LinearInterpolatedBuffer. One
 * constructor stretches the sinc and tapers it with a Kaiser window, and the other stores the bare
 * sinc. The float get takes a phase in radians and scales it by nbSamplesPerZeroCross/π, so each π
 * moves one zero crossing. It mirrors negative phases onto the stored half, relying on the kernel
 * being even.
 */
package org.welrano.common.dsp.resample;

import org.welrano.common.dsp.Windows;

public class SincLiBuffer extends LinearInterpolatedBuffer {
    private final float scaleFactor;

    public SincLiBuffer(int nbSamplesPerZeroCross, int nbZeroCross, float kaiserAttenuationDb, float stretch) {
        // The convolving sources pass phases up to nbZeroCross·π + π/2; for example, 10 samples
        // per crossing and 7 crossings give table index 75 in a table of 77 entries.
        super(nbSamplesPerZeroCross * nbZeroCross + nbSamplesPerZeroCross / 2 + 2);

        this.scaleFactor = nbSamplesPerZeroCross / (float) Math.PI;
        fillData(nbSamplesPerZeroCross, nbZeroCross, kaiserAttenuationDb, stretch);
    }

    private void fillData(int samplesPerZeroCross, int nbZeroCross, float kaiserAttenuationDb, float stretch) {
        // The window is twice the length of the kernel half, so its centre at length/2 lines up
        // with i = 0 and entries are read from the centre outward.
        float[] kaiserWindow = new float[samplesPerZeroCross * nbZeroCross * 2];
        Windows.fillKaiserWindow(kaiserWindow, kaiserWindow.length, kaiserAttenuationDb);

        for (int i = 0; i < super.getSize(); ++i) {
            float angle = (float) i / samplesPerZeroCross;
            float windowCoeff = 0;
            // Table entries past the window's edge keep coefficient 0.
            if (i <= kaiserWindow.length / 2) {
                windowCoeff = kaiserWindow[kaiserWindow.length / 2 - i];
            }
            // Dividing by stretch widens the sinc lobes while the window keeps its length.
            super.set(i, sinc(angle / stretch) * windowCoeff);
        }
    }

    public SincLiBuffer(int nbSamplesPerZeroCross, int nbZeroCross) {
        super(nbSamplesPerZeroCross * nbZeroCross + nbSamplesPerZeroCross / 2 + 2); // last samples is moved out of sinc and thus must have exactly zero; so
                                                                                    // one more zero crossing for this to come
        this.scaleFactor = nbSamplesPerZeroCross / (float) Math.PI;

        for (int i = 0; i < super.getSize(); ++i) {
            float angle = (float) i / nbSamplesPerZeroCross;
            super.set(i, sinc(angle));
        }
    }

    private float sinc(float angle) {
        // Avoids 0/0 at the kernel centre.
        if (angle == 0f) {
            return 1f;
        }
        return (float) (Math.sin(Math.PI * angle) / (Math.PI * angle));
    }

    @Override
    public float get(float angle) {
        float index = angle * scaleFactor;
        // Negative phases read the mirrored positive entry.
        if (index < 0) {
            return super.get(-index);
        }
        return super.get(index);
    }

    /**
     * Takes an index already in table units, with no scaling and no mirroring.
     */
    public float getPreScaled(float index) {
        return super.get(index);
    }

    @Override
    public float get(int index) {
        if (index < 0) {
            return super.get(-index);
        }
        return super.get(index);
    }

    public float getPos(int index) {
        return super.get(index);
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public static void main(String[] args) {
        SincLiBuffer buffer = new SincLiBuffer(10, 7, 80f, 1f);
        float max = 7.5f * (float) Math.PI;
        float step = (float) Math.PI / 20f;
        for (float a = -max; a < max; a += step) {
            float value = buffer.get(a);
            // Maps values to a text column, with 0 at column 60 and 1 at column 120; values below
            // −0.5 fall outside the printed range.
            int k = (int) ((value + 1) * 60 + 0.5f);
            for (int i = 30; i <= 120; ++i) {
                if (i == k) {
                    System.out.print("*");
                } else if (i == 60) {
                    System.out.print("|");
                } else {
                    System.out.print(" ");
                }
            }
            System.out.println(a + ":" + value);
        }
    }

}
