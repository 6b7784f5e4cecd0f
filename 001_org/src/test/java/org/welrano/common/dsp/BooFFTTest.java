/*
 * Checks BooFFT's real transform against a DFT computed directly from its definition, and checks
 * that the inverse gives back the input, using 32 seeded Gaussian samples.
 */
package org.welrano.common.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Random;

import org.junit.Test;
import org.welrano.common.math.Cmplx;

public class BooFFTTest {

	@Test
	public void forwardGivesTheDftBinsAndInverseGivesTheSamplesBack() {
		int size = 32;
		BooFFT fft = BooFFT.getInstance(size);
		// getInstance hands back the same object when the same size is asked for again.
		assertSame(fft, BooFFT.getInstance(size));
		float[] samples = new float[size];
		Random random = new Random(7);
		for (int i = 0; i < size; i++)
			samples[i] = (float) random.nextGaussian();

		// A real input of N samples has N/2 + 1 distinct bins, from 0 up to the Nyquist bin.
		Cmplx[] bins = Cmplx.newArray(size / 2 + 1);
		// The clone keeps samples intact for the reference DFT below, even if the transform works
		// in place.
		fft.realForward(samples.clone(), bins);
		for (int k = 0; k <= size / 2; k++) {
			double re = 0, im = 0;
			for (int n = 0; n < size; n++) {
				re += samples[n] * Math.cos(2 * Math.PI * k * n / size);
				// The sign convention is e^(-i2πkn/N), so the sine term is subtracted.
				im -= samples[n] * Math.sin(2 * Math.PI * k * n / size);
			}
			assertEquals("re " + k, re, bins[k].re, 1e-4);
			assertEquals("im " + k, im, bins[k].im, 1e-4);
		}

		float[] back = new float[size];
		// The comparison against samples with no division by size expects the inverse to carry the
		// 1/N scaling.
		fft.realInverse(bins, back);
		for (int n = 0; n < size; n++)
			assertEquals(samples[n], back[n], 1e-5);
	}

}
