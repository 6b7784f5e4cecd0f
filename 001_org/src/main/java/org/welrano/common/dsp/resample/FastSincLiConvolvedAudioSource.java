package org.welrano.common.dsp.resample;

import java.util.Arrays;

import org.welrano.common.audio.IAudioSource;

/**
 * Resampling audio stream. compute the value sample by sample.
 * 
 * @see PolyphaseResampler
 * @see SweepableSincResampler
 * 
 */
public class FastSincLiConvolvedAudioSource implements IAudioSource, IResetable {

	private final IAudioSource source;
	private final SincLiBuffer sincBuffer;
	private final int nbZeroCross;
	private final double step;
	private final float amplitudeCorrection;
	private final int bufferSize;

	private final int historySize;
	private final float[] buffer;
	private int eosIndex;
	private double index;

	private static final float fPI = (float) Math.PI;
	private final float startOffset;
	private final float deltaOffset;

	/**
	 * Constructor.
	 * 
	 * @param source
	 *            the source audio data.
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
	 * @param stretch
	 *            the X scale to use for interpolation.
	 * @param bufferSize
	 *            the fixed buffer size.
	 * @param srcStep
	 *            the source resampling step (inverse of the resampling ratio).
	 * @param amplitudeCorrection
	 *            the amplitude gain correction, should be < 1.
	 */
	public FastSincLiConvolvedAudioSource(IAudioSource source, int nbSamplesPerZeroCross, int nbZeroCross,
			float kaiserAttenuationDb, float stretch, int bufferSize, double srcStep, float amplitudeCorrection) {
		this.source = source;
		this.sincBuffer = new SincLiBuffer(nbSamplesPerZeroCross, nbZeroCross, kaiserAttenuationDb, stretch);
		this.nbZeroCross = nbZeroCross;
		this.bufferSize = bufferSize;
		// Room for nbZeroCross samples on each side of the center sample; with nbZeroCross 4 this
		// gives 9.
		historySize = nbZeroCross * 2 + 1;
		buffer = new float[bufferSize + historySize];
		this.amplitudeCorrection = amplitudeCorrection;
		this.step = srcStep;
		// Starts one step before the last usable position, so the first getSamples call adds step
		// and forces a prefetch of the first real block.
		index = bufferSize + historySize - nbZeroCross - step;
		eosIndex = buffer.length - nbZeroCross;
		// Sinc phase of the outermost tap, in radians scaled by the lookup factor; each later tap
		// adds deltaOffset.
		startOffset = -nbZeroCross * fPI * sincBuffer.getScaleFactor();
		deltaOffset = fPI * sincBuffer.getScaleFactor();
	}

	public void reset() {
		Arrays.fill(buffer, 0);
		index = bufferSize + historySize - nbZeroCross - step;
		eosIndex = buffer.length - nbZeroCross;
		if (source instanceof IResetable)
			((IResetable) source).reset();
	}

	@Override
	public int getSamples(float[] target, int start, int count) {
		int sourceIndex = 0;
		for (int i = 0; i < count; i++) {
			index += step;
			// Rounds to the nearest source sample, so the fractional shift lies in [-0.5, 0.5) and
			// the kernel stays centered.
			sourceIndex = (int) (index + 0.5);
			final float sincShift = (float) (index - sourceIndex) * deltaOffset;
			float result = 0;

			float sincOffset = startOffset + sincShift;
			// Prefetch makes sure the rightmost tap is in the buffer; the returned shift moves
			// sourceIndex to the new buffer coordinates.
			sourceIndex -= prefetch(sourceIndex + nbZeroCross);

			for (int offset = -nbZeroCross; offset < 0; offset++) {
				final float sample = buffer[sourceIndex - offset];
				final float sinc = sincBuffer.getPreScaled(-sincOffset);
				result += sample * sinc;
				sincOffset += deltaOffset;
			}

			{
				// Center sample
				final float sample = buffer[sourceIndex];
				// The center tap phase can fall on either side of zero, so its absolute value is
				// used for the symmetric lookup.
				final float sinc = sincBuffer.getPreScaled(sincOffset > 0 ? sincOffset : -sincOffset);
				result += sample * sinc;
				sincOffset += deltaOffset;
			}

			for (int offset = 1; offset <= nbZeroCross; offset++) {
				// Revert the loop
				final float sample = buffer[sourceIndex - offset];
				final float sinc = sincBuffer.getPreScaled(sincOffset);
				result += sample * sinc;
				sincOffset += deltaOffset;
			}

			// Apply amplitude correction
			target[start + i] = result * amplitudeCorrection;
		}

		if (sourceIndex < eosIndex) {
			// Not near the end, we return the requested count
			return count;
		}

		// Precisely compute the remaining samples
		sourceIndex = (int) (index + step + 0.5);
		// Converts the source samples past end of stream into output samples by dividing by step,
		// rounding, and clamping at zero.
		return Math.max((int) (count - (sourceIndex - eosIndex) / step + 0.5), 0);
	}

	/*
	 * Ensures that the specified sample is in the current buffer.
	 * 
	 * @param maxIndex the sample index in the stream
	 */
	private int prefetch(int maxIndex) {
		int result = 0;
		while (maxIndex >= buffer.length) {
			fetchNextBuffer();
			maxIndex -= bufferSize;
			result += bufferSize;
		}
		return result;
	}

	/*
	 * Move the last historySize values to the start of the buffer, and fetch
	 * the next block of samples from the source.
	 */
	private void fetchNextBuffer() {
		// Copy the end of old buffer
		System.arraycopy(buffer, bufferSize, buffer, 0, historySize);
		// Silence after a short read, not the samples of the previous block
		Arrays.fill(buffer, historySize, buffer.length, 0);
		eosIndex += source.getSamples(buffer, historySize, bufferSize);
		// index follows the buffer coordinates and must move with the shift, otherwise the next
		// sample would jump ahead by a block.
		index -= bufferSize;
		eosIndex -= bufferSize;
	}
}
