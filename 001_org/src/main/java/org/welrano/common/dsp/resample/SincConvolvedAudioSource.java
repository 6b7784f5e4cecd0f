package org.welrano.common.dsp.resample;

import java.util.Arrays;

import org.welrano.common.audio.IAudioSource;
import org.welrano.common.math.Fraction;

/**
 * Resampling audio stream. compute the value sample by sample.
 * 
 * @see PolyphaseResampler
 * @see SweepableSincResampler
 * 
 */
public class SincConvolvedAudioSource implements IAudioSource, IResetable {

	private final IAudioSource source;
	private final SincLiBuffer sincBuffer;
	private final int nbZeroCross;
	private final int denom;
	private final int step;
	private final float amplitudeCorrection;
	private final int bufferSize;

	private final int historySize;
	private final float[] buffer;
	private int eosIndex;
	private int index;
	private final int halfDenom;

	/**
	 * Constructor.
	 * 
	 * @param source
	 *            the source audio data.
	 * @param srcStep
	 *            the target source step.
	 * @param nbZeroCross
	 *            the number of zero crossing to use for the
	 *            interpolation(convolution).
	 * @param kaiserAttenuationDb
	 *            the Kaiser window attenuation in dB.
	 * @param bufferSize
	 *            the fixed buffer size.
	 * @param stretch
	 *            the X scale to use for interpolation.
	 * @param amplitudeCorrection
	 *            the amplitude gain correction, should be < 1.
	 */
	public SincConvolvedAudioSource(IAudioSource source, Fraction srcStep, int nbZeroCross, float kaiserAttenuationDb,
			int bufferSize, float stretch, float amplitudeCorrection) {
		this.source = source;

		// One lookup step per fixed point fraction of a sample.
		final int nbSamplesPerZeroCross = (int) srcStep.getDenom();
		sincBuffer = new SincLiBuffer(nbSamplesPerZeroCross, nbZeroCross, kaiserAttenuationDb, stretch);
		this.nbZeroCross = nbZeroCross;
		this.amplitudeCorrection = amplitudeCorrection;

		this.bufferSize = bufferSize;
		historySize = nbZeroCross * 2 + 1;
		buffer = new float[bufferSize + historySize];

		// The fixed point value
		denom = (int) srcStep.getDenom();
		step = (int) srcStep.getExtNum();

		// Start at the first position of the buffer
		index = (bufferSize + historySize - nbZeroCross) * denom - step;
		// Rounding bias: adding it before the division rounds to the nearest sample, with an exact
		// half rounding down.
		halfDenom = (denom - 1) / 2;
		eosIndex = buffer.length - nbZeroCross;
	}

	public void reset() {
		Arrays.fill(buffer, 0);
		index = (bufferSize + historySize - nbZeroCross) * denom - step;
		eosIndex = buffer.length - nbZeroCross;
		if (source instanceof IResetable)
			((IResetable) source).reset();
	}

	@Override
	public int getSamples(float[] target, int start, int count) {
		int sourceIndex = 0;
		for (int i = 0; i < count; i++) {
			index += step;
			sourceIndex = (index + halfDenom) / denom;
			// The phase remainder in fractions of a sample, from -halfDenom up to about denom/2.
			final int sincShift = index - sourceIndex * denom;
			float result = 0;

			// Integer table position of the outermost tap; taps are denom apart, one per zero
			// crossing.
			int sincOffset = -nbZeroCross * denom + sincShift;
			sourceIndex -= prefetch(sourceIndex + nbZeroCross);

			for (int offset = nbZeroCross; offset > 0; offset--) {
				final float sample = buffer[sourceIndex + offset];
				// sincOffset is negative in this loop, so it is negated for the non-negative
				// lookup.
				final float sinc = sincBuffer.getPos(-sincOffset);
				result += sample * sinc;
				sincOffset += denom;
			}

			// Center sample
			{
				final float sample = buffer[sourceIndex];
				// The center phase can have either sign; get(int) mirrors it.
				final float sinc = sincBuffer.get(sincOffset);
				result += sample * sinc;
				sincOffset += denom;
			}

			// Revert the loop
			for (int offset = 1; offset <= nbZeroCross; offset++) {
				final float sample = buffer[sourceIndex - offset];
				final float sinc = sincBuffer.getPos(sincOffset);
				result += sample * sinc;
				sincOffset += denom;
			}

			// Apply amplitude correction
			target[start + i] = result * amplitudeCorrection;
		}

		if (sourceIndex <= eosIndex) {
			// Not near the end, we return the requested count
			return count;
		}

		// Precisely compute the remaining samples
		sourceIndex = (index + step + halfDenom) / denom;
		// Overshoot scaled to fractions, divided by step with rounding, and clamped so the count
		// never goes negative.
		return Math.max(count - ((sourceIndex - eosIndex) * denom + step / 2) / step, 0);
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
		// Make the current history
		System.arraycopy(buffer, buffer.length - historySize, buffer, 0, historySize);
		// Silence after a short read, not the samples of the previous block
		Arrays.fill(buffer, historySize, buffer.length, 0);
		eosIndex += source.getSamples(buffer, historySize, bufferSize);
		// Keeps the fixed point index aligned after the buffer shifts by bufferSize samples.
		index -= bufferSize * denom;
		eosIndex -= bufferSize;
	}
}
