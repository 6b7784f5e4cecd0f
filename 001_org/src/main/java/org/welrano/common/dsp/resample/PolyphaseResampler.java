package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;
import org.welrano.common.math.Fraction;

/**
 * {@link ResamplerFactory} implementation using a polyphase windowed-sinc
 * interpolation.
 * 
 * @see SweepableSincResampler
 */
public class PolyphaseResampler implements IResampler {

	private final SincConvolvedAudioSource source;
	private final int latency;

	/**
	 * Constructor.
	 * 
	 * @param source
	 *            the source audio data.
	 * @param ratio
	 *            the target resampling ratio, between 0 an infinite.
	 * @param nbZeroCross
	 *            the number of zero crossing to use for the interpolation.
	 * @param kaiserAttenuationDb
	 *            the Kaiser window attenuation in dB.
	 * @param antiAliasing
	 *            the anti-aliasing factor, between 0 and 1. No anti-aliasing is
	 *            0, otherwise the more counter aliased effect is done. Use 1
	 *            for optimal filtering.
	 * @param bufferSize
	 *            the fixed buffer size.
	 */
	public PolyphaseResampler(IAudioSource source, Fraction ratio, int nbZeroCross, float kaiserAttenuationDb,
			float antiAliasing, int bufferSize) {
		if (nbZeroCross < 1) {
			throw new IllegalArgumentException();
		}

		// Cutoff filter rate for source frequency.
		float amplitudeCorrection = Math.min(ratio.floatValue(), 1);
		// Exact ratio 1 leaves the kernel as a full-band passthrough.
		if (!ratio.equals(1L) && antiAliasing != 0) {
			amplitudeCorrection *= 1.0 - antiAliasing + antiAliasing * getBandWidth(nbZeroCross);
		}
		final float sincStretch = 1 / amplitudeCorrection;

		// The filter walks the source at the inverse ratio, and the Fraction keeps that step
		// exact.
		this.source = new SincConvolvedAudioSource(source, Fraction.inverse(ratio), nbZeroCross, kaiserAttenuationDb,
				bufferSize, sincStretch, amplitudeCorrection);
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

	static float getBandWidth(int nbZeroCross) {
		// With nbZeroCross 4 the roll-off is 1/3, so the bandwidth is about 0.667; more zero
		// crossings bring it closer to 1.
		final float rollOff = 1.0f / ((nbZeroCross / 2.0f) + 1.0f);
		return 1 - rollOff;
	}

	@Override
	public int getLatency() {
		return latency;
	}
}
