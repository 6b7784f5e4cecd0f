package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;

/**
 * {@link ResamplerFactory} implementation using a windowed-sinc interpolation.
 */
public class FastSincResampler implements IResampler {

	private final FastSincLiConvolvedAudioSource source;
	private final int latency;

	/**
	 * Constructor.
	 * 
	 * @param source
	 *            the source audio data.
	 * @param ratio
	 *            the target resampling ratio, between 0 an infinite.
	 * @param nbSamplesPerZeroCross
	 *            the number of lookup steps to the next zero cross, decides the
	 *            buffer step size. <em>The higher value in sincBuffer the more
	 *            accurate is the result</em>, but the cost is in memory size
	 *            and cache coherency.
	 * @param nbZeroCross
	 *            the number of zero crossing to use for the
	 *            interpolation(convolution).
	 * @param kaiserAttenuationDb
	 *            the Kaiser window attenuation in dB.
	 * @param antiAliasing
	 *            the anti-aliasing factor, between 0 and 1. No anti-aliasing is
	 *            0, otherwise the more counter aliased effect is done. Use 1
	 *            for optimal filtering.
	 * @param bufferSize
	 *            the fixed buffer size.
	 */
	public FastSincResampler(IAudioSource source, double ratio, int nbSamplesPerZeroCross, int nbZeroCross,
			float kaiserAttenuationDb, float antiAliasing, int bufferSize) {
		if (nbZeroCross < 1) {
			throw new IllegalArgumentException();
		}

		// Cutoff filter radian rate for source frequency.
		float amplitudeCorrection = (float) Math.min(ratio, 1);
		// At a ratio of exactly 1 no narrowing is applied, so the kernel keeps unit gain and full
		// band.
		if (ratio != 1 && antiAliasing != 0) {
			// Blends the full band with the rolled-off band; antiAliasing 1 gives min(ratio,1) *
			// getBandWidth, for example about 0.667 when nbZeroCross is 4 and ratio is at least 1.
			amplitudeCorrection *= 1.0 - antiAliasing + antiAliasing * PolyphaseResampler.getBandWidth(nbZeroCross);
		}
		// Widening the sinc by the inverse of the gain lowers its cutoff by the same factor as the
		// amplitude.
		final float sincStretch = 1 / amplitudeCorrection;

		// Invert the ratio to get the step in the source stream
		final double srcStep = 1 / ratio;

		this.source = new FastSincLiConvolvedAudioSource(source, nbSamplesPerZeroCross, nbZeroCross,
				kaiserAttenuationDb, sincStretch, bufferSize, srcStep, amplitudeCorrection);
		// The kernel reaches nbZeroCross source samples ahead, so output lags by that many.
		latency = nbZeroCross;
	}

	@Override
	public void reset() {
		source.reset();
	}

	@Override
	public int resample(float[] buffer) {
		return source.getSamples(buffer, 0, buffer.length);
	}

	@Override
	public int getLatency() {
		return latency;
	}
}
