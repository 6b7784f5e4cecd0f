package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;
import org.welrano.common.math.Fraction;

/**
 * Linear interpolation with fixed point positions: index counts 1/denom fractions of a source
 * sample, so there is no float drift.
 */
public class LinearResampler extends BufferedResampler implements IResampler {

	private final int step;
	private int index;
	private final int denom;
	private final float frac;

	/**
	 * Constructor.
	 * 
	 * @param source
	 *            the source audio data.
	 * @param ratio
	 *            the target resampling ratio, between 0 an infinite.
	 * @param bufferSize
	 *            the fixed buffer size.
	 */
	public LinearResampler(IAudioSource source, Fraction ratio, int bufferSize) {
		super(source, bufferSize, 1);

		final Fraction srcStep = Fraction.inverse(ratio).seal();

		// Fixed point step: whole part and numerator over denom
		this.denom = (int) srcStep.getDenom();
		// Whole part and numerator as one numerator over denom; for a step of 3/2 this gives 3
		// with denom 2.
		this.step = (int) (srcStep.getNum() + srcStep.getBase() * srcStep.getDenom());
		this.frac = 1f / denom;
		reset();
	}

	@Override
	public void reset() {
		super.reset();
		// One step before the end of the first buffer, so the first output triggers a fetch.
		index = bufferSize * denom - step;
	}

	@Override
	public int resample(float[] target) {
		int sourceIndex = 0;
		for (int i = 0; i < target.length; i++) {
			// Fixed point index
			index += step;

			// Compute source index
			sourceIndex = index / denom;

			// Prefetch if needed
			sourceIndex -= super.prefetch(sourceIndex + 1);

			// Interpolate linearly
			final float v1 = super.getSample(sourceIndex);
			final float v2 = super.getSample(sourceIndex + 1);
			final float w2 = (index % denom) * frac;
			target[i] = v1 + (v2 - v1) * w2;
		}

		if (sourceIndex <= eosIndex) {
			return target.length;
		}

		// Precisely compute the remaining samples
		sourceIndex = (index + step) / denom;
		// Remaining outputs = length minus overshoot/step, rounded through step/2.
		return target.length - ((sourceIndex - eosIndex) * denom + step / 2) / step;
	}

	@Override
	protected void fetchNextBuffer() {
		super.fetchNextBuffer();
		// Keeps the fixed point index in the coordinates of the shifted buffer.
		index -= bufferSize * denom;
	}

	@Override
	public int getLatency() {
		return 1;
	}
}
