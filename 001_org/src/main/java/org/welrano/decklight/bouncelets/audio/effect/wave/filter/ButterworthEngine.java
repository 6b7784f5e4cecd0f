package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;

/**
 * 4th order Butterworth filters at the configured sample rate; cutoffs are kept below Nyquist.
 */
public class ButterworthEngine extends FilterEngine {

	private static final int NB_SECTIONS = 2;

	private ButterworthEngine() {
		super(NB_SECTIONS);
	}

	private static double limit(double hz) {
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

	public static ButterworthEngine getBandpassFilter(double loHz, double hiHz) {
		ButterworthEngine result = new ButterworthEngine();
		result.initButterworthBand(AudioConfig.getSampleRate(), limit(loHz), limit(hiHz));
		return result;
	}

	/**
	 * Adds the filtered input, weighted by a factor going linearly from begWeight to endWeight over
	 * the block, to output.
	 */
	public void processWeighted(float[] input, float[] output, float begWeight, float endWeight) {
		float weight = begWeight;
		float incr = (endWeight - begWeight) / input.length;
		for (int i = 0; i < input.length; i++) {
			output[i] += process(input[i]) * weight;
			weight += incr;
		}
	}

}
