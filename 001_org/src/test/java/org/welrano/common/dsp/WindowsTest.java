/*
 * Checks the window fillers in Windows. The generalized cosine windows must be periodic with a
 * peak of 1 at size/2, and Hann must sum to 1 at a half-size hop. Triangular and Gaussian shapes
 * are checked, Kaiser edge values are checked against precomputed 1/I0(beta), and the Chebyshev
 * side-lobe level is measured through a zero-padded FFT. Shrunk windows must be centred in a
 * larger array.
 */
package org.welrano.common.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welrano.common.math.Cmplx;

public class WindowsTest {

	@Test
	public void windowsArePeriodicWithTheirPeakAtHalfSize() {
		double[][] cosineWindows = { Windows.HannCoefs, Windows.HammingCoefs, Windows.BlackmannCoefs,
				Windows.NutallCoefs, Windows.FlatTopCoefs };
		float[] w = new float[16];
		for (double[] coefs : cosineWindows) {
			Windows.fillWindow(w, 16, coefs);
			// A periodic window of length 16 peaks at index 8 and satisfies w[n] = w[16 - n], so
			// w[0] pairs with the absent w[16].
			assertEquals(1f, w[8], 1e-6);
			for (int n = 1; n < 16; n++)
				assertEquals(w[n], w[16 - n], 1e-6);
		}
		// periodic Hann: zero at index 0, and halves overlapping by 8 sum to 1
		Windows.fillWindow(w, 16, Windows.HannCoefs);
		assertEquals(0f, w[0], 1e-6);
		for (int n = 0; n < 8; n++)
			assertEquals(1f, w[n] + w[n + 8], 1e-6);
		Windows.fillTriangularWindow(w, 16);
		assertEquals(0f, w[0], 0f);
		// The triangle rises linearly from 0 at index 0 to 1 at index 8, so index 4 is 0.5.
		assertEquals(0.5f, w[4], 1e-6);
		assertEquals(1f, w[8], 0f);
		Windows.fillGaussianWindow(w, 16);
		assertEquals(1f, w[8], 0f);
		assertEquals(w[7], w[9], 1e-6);
	}

	@Test
	public void kaiserHasItsCentreAtHalfSizeAndItsEdgeAtOneOverI0OfBeta() {
		float[] w = new float[64];
		// A = 80 dB: beta = 0.12438 * (80 + 6.3), I0(beta) = 5656.71
		Windows.fillKaiserWindow(w, 64, 80f);
		assertEquals(1f, w[32], 1e-6);
		// The edge equals 1 / I0(beta): 1 / 5656.71 ≈ 0.000176781.
		assertEquals(0.000176781f, w[0], 1e-8);
		assertEquals(w[31], w[33], 1e-6);
		// A = 40 dB: beta = 0.76609 * 26.74^0.4 + 0.09834 * 26.74, I0(beta) = 41.9898
		Windows.fillKaiserWindow(w, 64, 40f);
		// 1 / 41.9898 ≈ 0.0238153.
		assertEquals(0.0238153f, w[0], 1e-6);
		// below 13.26 dB the window is rectangular
		Windows.fillKaiserWindow(w, 64, 10f);
		// A beta of 0 makes I0 equal 1 everywhere, so every coefficient is 1.
		assertEquals(1f, w[0], 0f);
	}

	@Test
	public void chebyshevSideLobesStayBelowTheAttenuation() {
		int size = 128;
		float[] w = new float[size];
		Windows.fillChebyshevWindow(w, 80f, BooFFT.getInstance(size));
		assertEquals(1f, w[size / 2], 0f);
		for (int n = 1; n < size; n++)
			assertEquals(w[n], w[size - n], 1e-5);

		// 16× zero padding samples the spectrum finely enough to find where the main lobe ends and
		// where the side lobes peak.
		int padded = size * 16;
		float[] data = new float[padded];
		System.arraycopy(w, 0, data, 0, size);
		Cmplx[] bins = Cmplx.newArray(padded / 2 + 1);
		BooFFT.getInstance(padded).realForward(data, bins);
		int k = 1;
		// Walks down the main lobe to its first minimum; every bin from k on counts as side lobe.
		while (bins[k + 1].mag() < bins[k].mag())
			k++;
		double sideLobe = 0;
		for (int i = k; i < bins.length; i++)
			sideLobe = Math.max(sideLobe, bins[i].mag());
		double db = 20 * Math.log10(sideLobe / bins[0].mag());
		// Bin 0 is the window's sum, which is the main-lobe peak, so db is the side-lobe level
		// relative to it, required within 5 dB of the 80 dB target.
		assertTrue("side lobes at " + db + " dB", db < -75 && db > -85);
	}

	@Test
	public void shrunkWindowIsCentredWithZerosAround() {
		float[] w = new float[64];
		float[] hann16 = new float[16];
		Windows.fillWindow(hann16, 16, Windows.HannCoefs);
		// Factor 4 turns 64 into a 16-point Hann placed at (64 - 16) / 2 = 24 through 39, with
		// zeros on both sides.
		Windows.fillShrunkWindow(w, Windows.HannCoefs, 4);
		for (int n = 0; n < 64; n++)
			assertEquals(n >= 24 && n < 40 ? hann16[n - 24] : 0f, w[n], 0f);
		// A factor of 16/15 gives 64 / (16/15) = 60 points centred on 32, so indices 1 and 62 fall
		// outside and 3 and 61 fall inside.
		Windows.fillShrunkWindow(w, Windows.HannCoefs, 16f / 15f);
		assertEquals(1f, w[32], 1e-6);
		assertEquals(0f, w[1], 0f);
		assertEquals(0f, w[62], 0f);
		assertTrue(w[3] > 0 && w[61] > 0);
	}

}
