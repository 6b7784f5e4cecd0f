package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;

/**
 * 2nd order Butterworth filters, one section each, at the configured sample rate; cutoffs are kept
 * below Nyquist.
 */
public class ButterworthEngine extends FilterEngine {

	private static final int NB_SECTIONS = 1;

	private ButterworthEngine() {
		super(NB_SECTIONS);
	}

	private static double limit(double hz) {
		// Clamps to getMaxFrequency; lower cutoffs pass unchanged.
		return Math.min(hz, getMaxFrequency());
	}

	public static ButterworthEngine getLowpassFilter(double hz) {
		ButterworthEngine result = new ButterworthEngine();
		result.initButterworthLow(AudioConfig.getSampleRate(), limit(hz));
		return result;
	}

	public static ButterworthEngine getHighpassFilter(double hz) {
		ButterworthEngine result = new ButterworthEngine();
		result.initButterworthHigh(AudioConfig.getSampleRate(), limit(hz));
		return result;
	}

	/**
	 * The first order Butterworth prototype moved onto the band by the bilinear transform; its gain
	 * is 1 at the band's geometric centre.
	 */
	public static ButterworthEngine getBandpassFilter(double loHz, double hiHz) {
		ButterworthEngine result = new ButterworthEngine();
		// Prewarped edge tan(pi * f / fs), e.g. 12000 Hz at 48000 Hz gives tan(pi / 4) = 1.
		double wl = Math.tan(Math.PI * limit(loHz) / AudioConfig.getSampleRate());
		double wh = Math.tan(Math.PI * limit(hiHz) / AudioConfig.getSampleRate());
		double bandwidth = wh - wl;
		// The product of the prewarped edges is the squared centre, which is why the centre is
		// geometric.
		double w0sq = wl * wh;
		result.b0[0] = (float) bandwidth;
		result.b2[0] = (float) -bandwidth;
		result.a0[0] = (float) (1 + bandwidth + w0sq);
		result.a1[0] = (float) (2 * (w0sq - 1));
		result.a2[0] = (float) (1 - bandwidth + w0sq);
		return result;
	}

	/**
	 * Adds the filtered input, weighted by a factor going linearly from begWeight to endWeight over
	 * the block, to output.
	 */
	public void processWeighted(float[] input, float[] output, float begWeight, float endWeight) {
		float weight = begWeight;
		// Step per sample; the last sample gets endWeight - incr, so a next block starting at
		// endWeight goes on without a jump.
		float incr = (endWeight - begWeight) / input.length;
		for (int i = 0; i < input.length; i++) {
			// Adds to output rather than overwriting it, so several filters can sum into one
			// buffer.
			output[i] += process(input[i]) * weight;
			weight += incr;
		}
	}

}
