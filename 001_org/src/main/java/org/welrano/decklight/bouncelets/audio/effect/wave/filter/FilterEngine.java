package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import java.util.Arrays;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;

/**
 * IIR filter built as a chain of second-order sections.
 */
public class FilterEngine {
	public static final double DEFAULT_PASS_BAND_RIPPLE = 1.0;
	public static final double DEFAULT_STOP_BAND_ATTENUATION = -60.0;

	/** The number of sections of the filter */
	public final int nsec;
	/** Previous input of each section, n - 1. */
	public final float xnm1[];
	/** Previous input of each section, n - 2. */
	public final float xnm2[];
	/** Previous output of each section, n - 1. */
	public final float ynm1[];
	/** Previous output of each section, n - 2. */
	public final float ynm2[];
	/** { a0, a1, a2 } */
	public final float a0[], a1[], a2[];
	/** { b0, b1, b2 } */
	public final float b0[], b1[], b2[];

	/** Create a new filter with the given number of sections. */
	public FilterEngine(int nbSections) {
		nsec = nbSections;
		xnm1 = new float[nbSections];
		xnm2 = new float[nbSections];
		ynm1 = new float[nbSections];
		ynm2 = new float[nbSections];
		a0 = new float[nbSections];
		a1 = new float[nbSections];
		a2 = new float[nbSections];
		b0 = new float[nbSections];
		b1 = new float[nbSections];
		b2 = new float[nbSections];
	}

	/** Number of sections of this filter engine */
	public int getNbSections() {
		return nsec;
	}

	/** Get a suggested min frequency of filters */
	public static double getMinFrequency() {
		return 5.0;
	}

	/** Get a suggested max frequency of filters */
	public static double getMaxFrequency() {
		return AudioConfig.getSampleRate() / 2.0 - 50.0;
	}

	/**
	 * Set series filter coefficients according to the window type
	 * and parameters they require.
	 */
	public void initButterworthLow(double sampleRate, double cutFrequency) {
		// Prewarp for the bilinear transform, giving cot(pi * f / fs). At fs = 48000 and f = 12000
		// this is cot(pi / 4) = 1. As f approaches 0 the value grows without bound.
		float cotfpi = 1.0f / (float) Math.tan(Math.PI * cutFrequency / sampleRate);
		float cotfpi2 = cotfpi * cotfpi;
		// Every section gets the same total order nsec, so the chain as a whole is a Butterworth
		// low pass of order 2 * nsec.
		for (int m = 0; m < nsec; m++) {
			initButterworthLowSection(cotfpi, cotfpi2, m, m, nsec);
		}
	}

	/**
	 * Set coefficients of a section.
	 * Source array index, then index in the order, then total order
	 */
	private void initButterworthLowSection(float cotfpi, float cotfpi2, int index, int m, int nsec) {
		// Pole angle for section m of nsec. With nsec = 2 and m = 0 it is pi * (0.125 + 0.5) =
		// 0.625 * pi. alpha is negative for every m < nsec.
		float alpha = (float) Math.cos(Math.PI * ((m + 0.5) / (2 * nsec) + 0.5));
		float beta = (float) Math.sin(Math.PI * ((m + 0.5) / (2 * nsec) + 0.5));
		// alpha^2 + beta^2 is 1 here. a0 and a2 differ only in the sign of the alpha term, and
		// process() divides by a0.
		a0[index] = alpha * alpha + beta * beta + cotfpi * (cotfpi - 2.0f * alpha);
		a1[index] = 2.0f * (alpha * alpha + beta * beta - cotfpi2);
		a2[index] = alpha * alpha + beta * beta + cotfpi * (cotfpi + 2.0f * alpha);
		// Numerator 1, 2, 1 puts both zeros at z = -1. processButter relies on b0 and b2 being
		// exactly 1.
		b0[index] = 1.0f;
		b1[index] = 2.0f;
		b2[index] = 1.0f;
	}

	/**
	 * Set series filter coefficients according to the window type
	 * and parameters they require.
	 */
	public void initButterworthHigh(double sampleRate, double cutFrequency) {
		// The high pass uses tan instead of cot. The section formulas below mirror the low pass
		// ones with the roles of tan and cot swapped.
		float tanfpi = (float) Math.tan(Math.PI * cutFrequency / sampleRate);
		float tanfpi2 = tanfpi * tanfpi;
		for (int m = 0; m < nsec; m++) {
			initButterworthHighSection(tanfpi, tanfpi2, m, m, nsec);
		}
	}

	/**
	 * Set coefficients of a section.
	 * Source array index, then index in the order, then total order
	 */
	private void initButterworthHighSection(float tanfpi, float tanfpi2, int index, int m, int nsec) {
		float alpha = (float) Math.cos(Math.PI * ((m + 0.5) / (2 * nsec) + 0.5));
		float beta = (float) Math.sin(Math.PI * ((m + 0.5) / (2 * nsec) + 0.5));
		a0[index] = alpha * alpha + beta * beta + tanfpi * (tanfpi - 2.0f * alpha);
		a1[index] = 2.0f * (tanfpi2 - (alpha * alpha + beta * beta));
		a2[index] = alpha * alpha + beta * beta + tanfpi * (tanfpi + 2.0f * alpha);
		b0[index] = 1.0f;
		// Numerator 1, -2, 1 puts both zeros at z = 1.
		b1[index] = -2.0f;
		b2[index] = 1.0f;
	}

	/**
	 * Set series filter coefficients in order to make the chain perform as a low pass and high pass.
	 * The low and high pass sections of the filter are interleaved.
	 * The lower and upper frequencies are swapped if given in the wrong order.
	 */
	public void initButterworthBand(double sampleRate, double lower, double upper) {
		// Sections are used in low/high pairs, so an odd count would leave a section unset.
		if (nsec % 2 != 0)
			throw new UnsupportedOperationException("Bandpass only possible with even order");

		// After the swap, lower sets the high pass sections and upper sets the low pass sections.
		if (lower > upper) {
			double temp = lower;
			lower = upper;
			upper = temp;
		}
		float cotfpi = 1.0f / (float) Math.tan(Math.PI * upper / sampleRate);
		float cotfpi2 = cotfpi * cotfpi;
		float tanfpi = (float) Math.tan(Math.PI * lower / sampleRate);
		float tanfpi2 = tanfpi * tanfpi;
		for (int m = 0; m < nsec / 2; m++) {
			// Even indices hold the low pass sections and odd indices the high pass sections. Each
			// half is designed as order nsec / 2.
			initButterworthLowSection(cotfpi, cotfpi2, m * 2 + 0, m, nsec / 2);
			initButterworthHighSection(tanfpi, tanfpi2, m * 2 + 1, m, nsec / 2);
		}
	}

	public void initChebyshev1Low(double sampleRate, double cutFrequency, double passBandRipple) {
		// A ripple of 0 gives eps = 0, which makes 1 / eps below infinite.
		if (passBandRipple < 0)
			throw new IllegalArgumentException("passBandRipple < 0");

		float cotfpi = 1 / (float) Math.tan(Math.PI * cutFrequency / sampleRate);
		float cotfpi2 = cotfpi * cotfpi;
		//Ripple factor: sqrt(10^(ripple/10) - 1)
		float eps = (float) Math.sqrt( Math.pow(10, passBandRipple / 10) - 1);
		// aleph = asinh(1 / eps) / (2 * nsec), written out with log and sqrt. With a 1 dB ripple,
		// eps = sqrt(10^0.1 - 1), which is about 0.509.
		float aleph = (float) (1. * 0.5 / nsec * Math.log(1.0 / eps + Math.sqrt(1.0 / eps / eps + 1.0)));
		for (int m = 0; m < nsec; m++) {
			initChebyshev1LowSection(cotfpi, cotfpi2, eps, aleph, m, m, nsec);
		}
	}

	private void initChebyshev1LowSection(float cotfpi, float cotfpi2, float eps, float aleph, int index, int m, int nsec) {
		float bethe = (float) (Math.PI * ((m + 0.5) / (2 * nsec) + 0.5));
		float alpha = (float) (Math.sinh(aleph) * Math.cos(bethe));
		float beta = (float) (Math.cosh(aleph) * Math.sin(bethe));
		float gamma = alpha * alpha + beta * beta;
		a0[index] = gamma + cotfpi * (cotfpi - 2.0f * alpha);
		a1[index] = 2.0f * (gamma - cotfpi2);
		a2[index] = gamma + cotfpi * (cotfpi + 2.0f * alpha);
		// Only the first section carries the 1 / sqrt(1 + eps^2) factor, so it is applied once to
		// the whole chain rather than once per section.
		if (m == 0) {
			b0[index] = gamma / (float) Math.sqrt(1.0 + eps * eps);
			b1[index] = gamma * 2.0f / (float) Math.sqrt(1.0 + eps * eps);
			b2[index] = gamma / (float) Math.sqrt(1.0 + eps * eps);
		} else {
			b0[index] = gamma;
			b1[index] = gamma * 2.0f;
			b2[index] = gamma;
		}
	}

	public void initChebyshev1High(double sampleRate, double cutFrequency, double passBandRipple) {
		if (passBandRipple < 0)
			throw new IllegalArgumentException("passBandRipple < 0");

		float tanfpi = (float) Math.tan(Math.PI * cutFrequency / sampleRate);  // prewarp the cutoff- these are bilinear-transform filters
		float tanfpi2 = tanfpi * tanfpi;
		//Ripple factor: sqrt(10^(ripple/10) - 1)
		float eps = (float) Math.sqrt( Math.pow(10, passBandRipple / 10) - 1);
		float aleph = (float) (1. * 0.5 / nsec * Math.log(1.0 / eps + Math.sqrt(1.0 / eps / eps + 1.0)));
		// Same range as m < nsec.
		for (int m = 0; m <= nsec - 1; m++) {
			initChebyshev1HighSection(tanfpi, tanfpi2, eps, aleph, m, m, nsec);
		}
	}

	private void initChebyshev1HighSection(float tanfpi, float tanfpi2, float eps, float aleph, int index, int m, int nsec) {
		float bethe = (float) (Math.PI * ((m + 0.5) / (2 * nsec) + 0.5));
		float alpha = (float) (Math.sinh(aleph) * Math.cos(bethe));
		float beta = (float) (Math.cosh(aleph) * Math.sin(bethe));

		float gamma = alpha * alpha + beta * beta;
		a0[index] = gamma + tanfpi * (tanfpi - 2.0f * alpha);
		a1[index] = 2.0f * (tanfpi2 - gamma);
		a2[index] = gamma + tanfpi * (tanfpi + 2.0f * alpha);
		if (m == 0) {
			b0[index] = gamma / (float) Math.sqrt(1.0 + eps * eps);
			// Negative middle tap, matching the high pass zeros at z = 1.
			b1[index] = -gamma * 2.0f / (float) Math.sqrt(1.0 + eps * eps);
			b2[index] = gamma / (float) Math.sqrt(1.0 + eps * eps);
		} else {
			b0[index] = gamma;
			b1[index] = -gamma * 2.0f;
			b2[index] = gamma;
		}
	}

	/**
	 * Set series filter coefficients in order to make the chain perform as a low pass and high pass.
	 * The low and high pass sections of the filter are interleaved.
	 */
	public void initChebyshev1Band(double sampleRate, double lower, double upper, double passBandRipple) {
		if (nsec % 2 != 0)
			throw new UnsupportedOperationException("Bandpass only possible with even order");

		if (passBandRipple < 0)
			throw new IllegalArgumentException("passBandRipple < 0");

		float cotfpi = 1.0f / (float) Math.tan(Math.PI * upper / sampleRate);
		float cotfpi2 = cotfpi * cotfpi;
		float tanfpi = (float) Math.tan(Math.PI * lower / sampleRate);
		float tanfpi2 = tanfpi * tanfpi;

		//Ripple factor: sqrt(10^(ripple/10) - 1)
		float eps = (float) Math.sqrt( Math.pow(10, passBandRipple / 10) - 1);
		// This aleph divides by nsec without the factor 0.5 used in the low and high variants.
		float aleph = (float) (1.0 / nsec * (Math.log(1.0 / eps + Math.sqrt(1.0 / eps / eps + 1.0))));

		for (int m = 0; m < nsec / 2; m++) {
			initChebyshev1LowSection(cotfpi, cotfpi2, eps, aleph, m * 2 + 0, m, nsec / 2);
			initChebyshev1HighSection(tanfpi, tanfpi2, eps, aleph, m * 2 + 1, m, nsec / 2);
		}
	}

	public void initChebyshev2Low(double sampleRate, double cutFrequency, double stopBandAttenuation) {
		// The attenuation must be a negative dB value. The ports pass values from -100 to -1.
		if (stopBandAttenuation >= 0)
			throw new IllegalArgumentException("stopBandAttenuation must be negative");

		float tanfpi = (float) Math.tan(Math.PI * cutFrequency / sampleRate);  // prewarp the cutoff
		float tanfpi2 = tanfpi * tanfpi;

		//Stop band factor: sqrt(1 / (10^(-attenuation/10) - 1))
		float eps = (float) Math.sqrt(1 / (Math.pow(10, -(stopBandAttenuation / 10)) - 1));
		float aleph = (float) (1.0 * 0.5 / nsec * (Math.log(1.0 / eps + Math.sqrt(1.0 / eps / eps + 1.0))));
		for (int m = 0; m < nsec; m++) {
			initChebyshev2LowSection(tanfpi, tanfpi2, aleph, m, m, nsec);
		}
	}

	private void initChebyshev2LowSection(float tanfpi, float tanfpi2, float aleph, int index, int m, int nsec) {
		// zee is the angle of the stop band zero pair for section m. odelta2 below is cos^2(zee).
		float zee = (float) (Math.PI * (m + 0.5) / (2 * nsec));
		float bethe = (float) (Math.PI * ((m + 0.5) / (2 * nsec) + 0.5));
		float alpha = (float) (Math.sinh(aleph) * Math.cos(bethe));
		float beta = (float) (Math.cosh(aleph) * Math.sin(bethe));
		float odelta2 = (float) (Math.cos(zee) * Math.cos(zee));

		float gamma = alpha * alpha + beta * beta;
		a0[index] = gamma + tanfpi * (tanfpi - 2.0f * alpha);
		a1[index] = 2.0f * (tanfpi2 - gamma);
		a2[index] = gamma + tanfpi * (tanfpi + 2.0f * alpha);
		// Unlike Butterworth, b0 and b2 are not 1 here, so processButter does not apply to these
		// coefficients.
		b0[index] = odelta2 + tanfpi2;
		b1[index] = 2.0f * (tanfpi2 - odelta2);
		b2[index] = odelta2 + tanfpi2;
	}

	public void initChebyshev2High(double sampleRate, double cutFrequency, double stopBandAttenuation) {
		if (stopBandAttenuation >= 0)
			throw new IllegalArgumentException("stopBandAttenuation must be negative");

		float cotfpi = 1.0f / (float) Math.tan(Math.PI * cutFrequency / sampleRate);  // prewarp the cutoff
		float cotfpi2 = cotfpi * cotfpi;

		//Stop band factor: sqrt(1 / (10^(-attenuation/10) - 1))
		float eps = (float) Math.sqrt(1 / (Math.pow(10, -(stopBandAttenuation / 10)) - 1));
		float aleph = (float) (1. * 0.5 / nsec * (Math.log(1.0 / eps + Math.sqrt(1.0 / eps / eps + 1.0))));
		for (int m = 0; m < nsec; m++) {
			initChebyshev2HighSection(cotfpi, cotfpi2, aleph, m, m, nsec);
		}
	}

	private void initChebyshev2HighSection(float cotfpi, float cotfpi2, float aleph, int index, int m, int nsec) {
		float zee = (float) (Math.PI * (m + 0.5) / (2 * nsec));
		float bethe = (float) (Math.PI * ((m + 0.5) / (2 * nsec) + 0.5));
		float alpha = (float) (Math.sinh(aleph) * Math.cos(bethe));
		float beta = (float) (Math.cosh(aleph) * Math.sin(bethe));
		float odelta2 = (float) (Math.cos(zee) * Math.cos(zee));

		float gamma = alpha * alpha + beta * beta;
		a0[index] = gamma + cotfpi * (cotfpi - 2.0f * alpha);
		a1[index] = 2.0f * (-cotfpi2 + gamma);
		a2[index] = gamma + cotfpi * (cotfpi + 2.0f * alpha);
		b0[index] = odelta2 + cotfpi2;
		b1[index] = 2.0f * (-cotfpi2 + odelta2);
		b2[index] = odelta2 + cotfpi2;
	}

	/**
	 * Set series filter coefficients in order to make the chain perform as a low pass and high pass.
	 * The low and high pass sections of the filter are interleaved.
	 */
	public void initChebyshev2Band(double sampleRate, double lower, double upper, double stopBandAttenuation) {
		if (nsec % 2 != 0)
			throw new UnsupportedOperationException("Bandpass only possible with even order");
		if (stopBandAttenuation >= 0)
			throw new IllegalArgumentException("stopBandAttenuation must be negative");

		// In this band variant, lower feeds the cot (high pass) sections and upper feeds the tan
		// (low pass) sections, and the two are not swapped.
		float cotfpi = 1.0f / (float) Math.tan(Math.PI * lower / sampleRate);
		float cotfpi2 = cotfpi * cotfpi;

		float tanfpi = (float) Math.tan(Math.PI * upper / sampleRate);
		float tanfpi2 = tanfpi * tanfpi;

		//Stop band factor: sqrt(1 / (10^(-attenuation/10) - 1))
		float eps = (float) Math.sqrt(1 / (Math.pow(10, -(stopBandAttenuation / 10)) - 1));
		float aleph = (float) (1.0 / nsec * (Math.log(1.0 / eps + Math.sqrt(1.0 / eps / eps + 1.0))));

		for (int m = 0; m < nsec / 2; m++) {
			initChebyshev2LowSection(tanfpi, tanfpi2, aleph, m * 2 + 0, m, nsec / 2);
			initChebyshev2HighSection(cotfpi, cotfpi2, aleph, m * 2 + 1, m, nsec / 2);
		}
	}

	/** Filter the given input and store result into output */
	public void process(float[] input, float[] output) {
		// Works when output is the same array as input, because input[i] is read before output[i]
		// is written.
		for (int i = 0; i < input.length; i++) {
			float in = input[i];
			float out = 0;
			// Sections run in series, with each output becoming the next section's input. With
			// nsec = 0 the output is 0.
			for (int m = 0; m < nsec; m++) {
				out = (b0[m] * in + b1[m] * xnm1[m] + b2[m] * xnm2[m]
					   - a1[m] * ynm1[m] - a2[m] * ynm2[m]) / a0[m];
				// The n - 2 values must be shifted before the n - 1 values are overwritten.
				xnm2[m] = xnm1[m];
				xnm1[m] = in;
				ynm2[m] = ynm1[m];
				ynm1[m] = out;
				in = out;
			}
			output[i] = out;
		}
	}

	/** Filter a single value */
	public float process(float value) {
		float out = 0;
		for (int m = 0; m < nsec; m++) {
			out = (b0[m] * value + b1[m] * xnm1[m] + b2[m] * xnm2[m]
					- a1[m] * ynm1[m] - a2[m] * ynm2[m]) / a0[m];
			xnm2[m] = xnm1[m];
			xnm1[m] = value;
			ynm2[m] = ynm1[m];
			ynm1[m] = out;
			value = out;
		}
		return out;
	}

	/**
	 * More optimized butterworth filtering, assuming some conditions.
	 * Use only if bothered by performance.
	 * Assumes b0 = 1 and b2 = 1.
	 */
	public void processButter(float[] input, float[] output) {
		// Only valid for coefficient sets where b0 and b2 are 1, which means the Butterworth
		// initialisers. The history is shared with process().
		processButter(input, output, input.length);
	}

	/**
	 * More optimized butterworth filtering, assuming some conditions.
	 * Use only if bothered by performance.
	 * Assumes b0 = 1 and b2 = 1.
	 * @param length number of items from the beginning.
	 */
	public void processButter(float[] input, float[] output, int length) {
		// length must not exceed either array's length.
		for (int i = 0; i < length; i++) {
			float in = input[i];
			float out = 0;
			for (int m = 0; m < nsec; m++) {
				out = (in + b1[m] * xnm1[m] + xnm2[m]
					   - a1[m] * ynm1[m] - a2[m] * ynm2[m]) / a0[m];
				xnm2[m] = xnm1[m];
				xnm1[m] = in;
				ynm2[m] = ynm1[m];
				ynm1[m] = out;
				in = out;
			}
			output[i] = out;
		}
	}

	/**
	 * Return filtered input subtracted from input - reversed version.
	 * The difference lays only in output computation.
	 */
	public void processReversed(float[] input, float[] output) {
		for (int i = 0; i < input.length; i++) {
			float in = input[i];
			float out = 0;
			for (int m = 0; m < nsec; m++) {
				out = (b0[m] * in + b1[m] * xnm1[m] + b2[m] * xnm2[m]
						- a1[m] * ynm1[m] - a2[m] * ynm2[m]) / a0[m];
				xnm2[m] = xnm1[m];
				xnm1[m] = in;
				ynm2[m] = ynm1[m];
				ynm1[m] = out;
				in = out;
			}
			// output is input minus the filtered value, so a low pass set yields the complementary
			// high part.
			output[i] = (input[i] - out);
		}
	}

	/** Copy the history from the given instance into this instance */
	public void copyHistory(FilterEngine source) {
		// The history arrays are sized by nsec, so only engines with equal section counts can
		// exchange state. The coefficients are not copied.
		if (nsec != source.nsec)
			throw new IllegalArgumentException("The number of sections does not match");
		System.arraycopy(source.xnm1, 0, xnm1, 0, nsec);
		System.arraycopy(source.xnm2, 0, xnm2, 0, nsec);
		System.arraycopy(source.ynm1, 0, ynm1, 0, nsec);
		System.arraycopy(source.ynm2, 0, ynm2, 0, nsec);
	}

	/** Clear history */
	public void clearHistory() {
		// Resets the state so the next sample starts from silence. The coefficients are kept.
		Arrays.fill(xnm1, 0);
		Arrays.fill(xnm2, 0);
		Arrays.fill(ynm1, 0);
		Arrays.fill(ynm2, 0);
	}
}
