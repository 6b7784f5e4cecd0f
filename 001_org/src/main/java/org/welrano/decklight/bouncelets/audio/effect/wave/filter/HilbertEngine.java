/*
 * Runs each sample through two separate chains of six first-order recursive sections: sections 0
 * to 5 feed output1 and sections 6 to 11 feed output2. The constructor derives one coefficient per
 * section from a fixed table and the sample rate. process then updates each section's history
 * sample by sample (xbuf holds the previous input, ybuf the previous output), so consecutive calls
 * continue one stream.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

public class HilbertEngine {
    private final float[] xbuf = new float[12];
    private final float[] ybuf = new float[12];
    private final float[] coef = new float[12];

    public HilbertEngine(double sampleRate) {
        double[] poles = {
                0.3609,   2.7412,  11.1573,  44.7581, 179.6242, 798.4578,
                1.2524,   5.5671,  22.3423,  89.6271, 364.7914, 2770.1114,
        };

        for (int i = 0; i < 12; i++) {
            double polefreq = poles[i] * 15.0;
            double alpha = 2 * Math.PI * polefreq;
            // At 48000 Hz the first entry gives 0.3609*15 = 5.41 Hz and alpha ≈ 34.0, so beta ≈
            // (1-0.000354)/(1+0.000354) ≈ 0.99929, which is stored as coef ≈ -0.99929.
            double beta = (1 - alpha * 0.5 / sampleRate) / (1 + alpha * 0.5 / sampleRate);
            xbuf[i] = 0;
            ybuf[i] = 0;
            coef[i] = (float) -beta;
        }
    }

    public void process(float[] input, float[] output1, float[] output2) {
        process(input, output1, output2, 0, input.length);
    }

    public void process(float[] input, float[] output1, float[] output2,
                        int offset, int length)  {

        for (int i = offset; i < offset + length; i++) {
            float xn1 = input[i];
            float yn1 = 0.0f;

            for (int j = 0; j < 6; j++) {
                // Each section computes y = c*(x - previous y) + previous x and hands y on as the
                // next section's input.
                yn1 = coef[j] * (xn1 - ybuf[j]) + xbuf[j];
                xbuf[j] = xn1;
                ybuf[j] = yn1;
                xn1 = yn1;
            }

            float xn2 = input[i];
            float yn2 = 0.0f;

            for (int j = 6; j < 12; j++) {
                yn2 = coef[j] * (xn2 - ybuf[j]) + xbuf[j];
                xbuf[j] = xn2;
                ybuf[j] = yn2;
                xn2 = yn2;
            }

            output1[i] = yn1;
            output2[i] = yn2;
        }
    }
}
