package org.welrano.common.dsp;

import org.welrano.common.math.Cmplx;

/**
 * Window shapes, all in periodic (DFT-even) form: the peak (1.0) is at index size/2 and index 0
 * is the edge.
 */
public class Windows {

	/** Coefficients of the cosine sum windows, w[n] = sum (-1)^k a_k cos(2 pi k n / N) */
	public static final double[] HannCoefs = { 0.5, 0.5 };
	public static final double[] HammingCoefs = { 0.54, 0.46 };
	public static final double[] BlackmannCoefs = { 0.42, 0.5, 0.08 };
	public static final double[] NutallCoefs = { 0.355768, 0.487396, 0.144232, 0.012604 };
	public static final double[] FlatTopCoefs = { 0.21557895, 0.41663158, 0.277263158,
			0.083578947, 0.006947368 };

	/**
	 * Cosine sum window of the given size; written relative to the centre so that the sum of the
	 * coefficients lands on index size/2.
	 */
	public static void fillWindow(float[] w, int size, double[] coefs) {
		fillWindow(w, 0, size, coefs);
	}

	private static void fillWindow(float[] w, int offset, int size, double[] coefs) {
		// Hann of size 8 gives w[4] = 0.5+0.5 = 1, w[2] = 0.5+0.5cos(-pi/2) = 0.5 and w[0] =
		// 0.5-0.5 = 0.
		int centre = size / 2;
		for (int n = 0; n < size; n++) {
			double sum = 0;
			for (int k = 0; k < coefs.length; k++)
				sum += coefs[k] * Math.cos(2.0 * Math.PI * k * (n - centre) / size);
			w[offset + n] = (float) sum;
		}
	}

	public static void fillTriangularWindow(float[] w, int size) {
		int centre = size / 2;
		// Size 4 gives 0, 0.5, 1, 0.5. Index 0 only reaches 0 for even sizes; size 5 gives 0.2
		// there.
		for (int n = 0; n < size; n++)
			w[n] = (float) (1.0 - Math.abs(n - centre) / (size / 2.0));
	}

	/**
	 * Gaussian with sigma = 0.4 half widths.
	 */
	public static void fillGaussianWindow(float[] w, int size) {
		int centre = size / 2;
		for (int n = 0; n < size; n++) {
			// At index 0 of an even size, x = -2.5, so the edge is exp(-3.125), about 0.044.
			double x = (n - centre) / (0.4 * size / 2.0);
			w[n] = (float) Math.exp(-0.5 * x * x);
		}
	}

	/**
	 * Kaiser window whose side lobes are attenuationDb (positive) below the main lobe.
	 */
	public static void fillKaiserWindow(float[] w, int size, float attenuationDb) {
		double a = attenuationDb;
		double beta;
		// Below 13.26 dB beta is 0, so every sample is 1 and the window is rectangular.
		if (a > 60)
			beta = 0.12438 * (a + 6.3);
		else if (a >= 13.26)
			beta = 0.76609 * Math.pow(a - 13.26, 0.4) + 0.09834 * (a - 13.26);
		else
			beta = 0;
		double norm = besselI0(beta);
		int centre = size / 2;
		for (int n = 0; n < size; n++) {
			double x = (n - centre) / (size / 2.0);
			// |x| never exceeds 1, so the root stays real. The edge of an even size gets
			// 1/I0(beta).
			w[n] = (float) (besselI0(beta * Math.sqrt(1.0 - x * x)) / norm);
		}
	}

	/** Modified Bessel function of the first kind, order 0, by its power series */
	private static double besselI0(double x) {
		double sum = 1.0;
		double term = 1.0;
		double half = x / 2.0;
		// Adds terms (x/2)^2k / (k!)^2 until one falls below 1e-12 of the sum.
		for (int k = 1; term > sum * 1e-12; k++) {
			term *= (half / k) * (half / k);
			sum += term;
		}
		return sum;
	}

	/**
	 * Dolph-Chebyshev window of w.length (the size of fft) with side lobes attenuationDb below the
	 * main lobe. The spectrum of the order N window, T_N(x0 cos(pi k / N)), is real and even, so
	 * its inverse FFT gives the window centred on index 0, with both of its edges summed on index
	 * N/2; after the rotation that sum is on index 0 and is halved.
	 */
	public static void fillChebyshevWindow(float[] w, float attenuationDb, BooFFT fft) {
		int size = w.length;
		// Linear side-lobe ratio, e.g. 100 dB gives 1e5. It must be at least 1 for acosh.
		double r = Math.pow(10.0, attenuationDb / 20.0);
		double x0 = Math.cosh(acosh(r) / size);
		Cmplx[] spectrum = Cmplx.newArray(size / 2 + 1);
		for (int k = 0; k <= size / 2; k++) {
			double x = x0 * Math.cos(Math.PI * k / size);
			// x runs from x0 down to 0. Above 1 the cosh form of T_N is used, because acos is only
			// defined up to 1.
			double t = (x > 1.0) ? Math.cosh(size * acosh(x)) : Math.cos(size * Math.acos(x));
			spectrum[k].set((float) t, 0f);
		}
		float[] temp = new float[size];
		// fft.size() must equal w.length, which must be a power of two.
		fft.realInverse(spectrum, temp);
		for (int n = 0; n < size; n++)
			w[n] = temp[(n + size / 2) % size];
		w[0] *= 0.5f;
		// Divides by the centre value so that the peak is 1.
		float peak = w[size / 2];
		for (int n = 0; n < size; n++)
			w[n] /= peak;
	}

	private static double acosh(double x) {
		return Math.log(x + Math.sqrt(x * x - 1.0));
	}

	/**
	 * Cosine sum window of w.length / factor, centred on index w.length/2, zeros around it.
	 */
	public static void fillShrunkWindow(float[] w, double[] coefs, float factor) {
		// For example, 1024 samples and factor 4 give size 256 and offset 384, so the peak lands
		// on 384 + 128 = 512.
		int size = Math.round(w.length / factor);
		int offset = w.length / 2 - size / 2;
		for (int n = 0; n < w.length; n++)
			w[n] = 0f;
		fillWindow(w, offset, size, coefs);
	}

}
