package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;
import org.welrano.common.math.Fraction;

/**
 * Creates Resamplers of different quality (and CPU consumption).
 */
public class ResamplerFactory {

	// Low quality sinc interpolation
	private static final int SINC_UPSAMPLE_FACTOR_LOW = 64;
	private static final int SINC_NB_ZERO_CROSS_LOW = 4;
	private static final float SINC_KAISER_FACTOR_LOW = 50.0F;

	// Medium quality sinc interpolation
	private static final int SINC_UPSAMPLE_FACTOR_MED = 256;
	private static final int SINC_NB_ZERO_CROSS_MED = 13;
	private static final float SINC_KAISER_FACTOR_MED = 80.0F;

	// High quality sinc interpolation
	private static final int SINC_UPSAMPLE_FACTOR_HIGH = 1024;
	private static final int SINC_NB_ZERO_CROSS_HIGH = 40;
	private static final float SINC_KAISER_FACTOR_HIGH = 120.0F;

	// Ultra quality sinc interpolation
	private static final int SINC_UPSAMPLE_FACTOR_ULTRA = 4096;
	private static final int SINC_NB_ZERO_CROSS_ULTRA = 80;
	private static final float SINC_KAISER_FACTOR_ULTRA = 144.0F;

	/** Minimum quality (sample and hold). */
	public static final int MIN_QUALITY = 0;

	/** Medium quality. */
	public static final int MEDIUM_QUALITY = 2;

	/** Best quality. */
	public static final int MAX_QUALITY = 5;

	/**
	 * Returns a resampler of the specified quality.
	 * 
	 * @param source
	 *            the source audio data.
	 * @param ratio
	 *            the target resampling ratio, between 0 an infinite.
	 * @param quality
	 *            the resampler quality, between 0 (low) and 5 (high).
	 * @return a resampler.
	 */
	public static IResampler getResampler(IAudioSource source, double ratio, int quality) {
		return getResampler(source, ratio, quality, false);
	}

	/**
	 * Returns a resampler of the specified quality.
	 * 
	 * @param source
	 *            the source audio data.
	 * @param ratio
	 *            the target resampling ratio, between 0 an infinite.
	 * @param quality
	 *            the resampler quality, between 0 (low) and 5 (high).
	 * @param sweepable
	 *            true if you wish to support {@link ISweepableResampler}.
	 * @return a resampler.
	 */
	public static IResampler getResampler(IAudioSource source, double ratio, int quality, boolean sweepable) {
		// Default block size of 8192 source samples per fetch.
		return getResampler(source, ratio, quality, sweepable, 8192);
	}

	/**
	 * Returns a resampler of the specified quality.
	 * 
	 * @param source
	 *            the source audio data.
	 * @param ratio
	 *            the target resampling ratio, between 0 an infinite.
	 * @param quality
	 *            the resampler quality, between 0 (low) and 5 (high).
	 * @param sweepable
	 *            true if you wish to support {@link ISweepableResampler}.
	 * @param bufferSize
	 *            the fixed buffer size.
	 * @return a resampler.
	 */
	public static IResampler getResampler(IAudioSource source, double ratio, int quality, boolean sweepable,
			int bufferSize) {
		switch (quality) {
		case MIN_QUALITY:
			// Quality 0 holds samples; it supports ratio sweeps and needs no kernel.
			return new SampleAndHoldResampler(source, ratio, bufferSize);
		case 1:
			return new SweepableLinearResampler(source, ratio, bufferSize);
		case MEDIUM_QUALITY:
			// The sweepable variant lets the ratio change at run time; the fast one fixes its step
			// at construction.
			if (sweepable) {
				return new SweepableSincResampler(source, ratio, SINC_UPSAMPLE_FACTOR_LOW, SINC_NB_ZERO_CROSS_LOW,
						SINC_KAISER_FACTOR_LOW, 1, bufferSize);
			}
			// Each level trades table resolution, kernel length and window attenuation against CPU
			// and memory; higher levels also add latency equal to nbZeroCross.
			return new FastSincResampler(source, ratio, SINC_UPSAMPLE_FACTOR_LOW, SINC_NB_ZERO_CROSS_LOW,
					SINC_KAISER_FACTOR_LOW, 1, bufferSize);
		case 3:
			if (sweepable) {
				return new SweepableSincResampler(source, ratio, SINC_UPSAMPLE_FACTOR_MED, SINC_NB_ZERO_CROSS_MED,
						SINC_KAISER_FACTOR_MED, 1, bufferSize);
			}
			return new FastSincResampler(source, ratio, SINC_UPSAMPLE_FACTOR_MED, SINC_NB_ZERO_CROSS_MED,
					SINC_KAISER_FACTOR_MED, 1, bufferSize);
		case 4:
			if (sweepable) {
				return new SweepableSincResampler(source, ratio, SINC_UPSAMPLE_FACTOR_HIGH, SINC_NB_ZERO_CROSS_HIGH,
						SINC_KAISER_FACTOR_HIGH, 1, bufferSize);
			}
			return new FastSincResampler(source, ratio, SINC_UPSAMPLE_FACTOR_HIGH, SINC_NB_ZERO_CROSS_HIGH,
					SINC_KAISER_FACTOR_HIGH, 1, bufferSize);
		case MAX_QUALITY:
			if (sweepable) {
				return new SweepableSincResampler(source, ratio, SINC_UPSAMPLE_FACTOR_ULTRA,
						SINC_NB_ZERO_CROSS_ULTRA, SINC_KAISER_FACTOR_ULTRA, 1, bufferSize);
			}
			return new FastSincResampler(source, ratio, SINC_UPSAMPLE_FACTOR_ULTRA, SINC_NB_ZERO_CROSS_ULTRA,
					SINC_KAISER_FACTOR_ULTRA, 1, bufferSize);
		default:
			throw new IllegalArgumentException("quality must be between 0 and 5");
		}
	}

	/**
	 * Returns a resampler of the specified quality and ratio.
	 * 
	 * @param source
	 *            the source audio data.
	 * @param ratio
	 *            the target resampling ratio, between 0 an infinite.
	 * @param quality
	 *            the resampler quality, between 0 (low) and 5 (high).
	 * @param bufferSize
	 *            the fixed buffer size.
	 */
	public static IResampler getResampler(IAudioSource source, Fraction ratio, int quality, int bufferSize) {
		// The polyphase table has denom entries per zero crossing and the fixed point index grows
		// with the numerator, so both are held below 256 to keep the table and the integer
		// positions small.
		if (ratio.getExtNum() >= 256 || ratio.getDenom() >= 256) {
			throw new IllegalArgumentException("Numerator and denominator must be less than 256");
		}
		switch (quality) {
		case MIN_QUALITY:
			// Sample and hold takes a double ratio, so the exact fraction is converted here.
			return new SampleAndHoldResampler(source, ratio.doubleValue(), bufferSize);
		case 1:
			// The fraction gives an exact fixed point step with no float drift over long streams.
			return new LinearResampler(source, ratio, bufferSize);
		case MEDIUM_QUALITY:
			return new PolyphaseResampler(source, ratio, SINC_NB_ZERO_CROSS_LOW, SINC_KAISER_FACTOR_LOW, 1, bufferSize);
		case 3:
			return new PolyphaseResampler(source, ratio, SINC_NB_ZERO_CROSS_MED, SINC_KAISER_FACTOR_MED, 1, bufferSize);
		case 4:
			return new PolyphaseResampler(source, ratio, SINC_NB_ZERO_CROSS_HIGH, SINC_KAISER_FACTOR_HIGH, 1,
					bufferSize);
		case MAX_QUALITY:
			return new PolyphaseResampler(source, ratio, SINC_NB_ZERO_CROSS_ULTRA, SINC_KAISER_FACTOR_ULTRA, 1,
					bufferSize);
		default:
			throw new IllegalArgumentException("quality must be between 0 and 5");
		}
	}
}
