package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;

/**
 * {@link ResamplerFactory} implementation using a simple sample-and-hold (no
 * interpolation).
 */
public class SampleAndHoldResampler extends BufferedResampler implements ISweepableResampler {

	/** The resampling inverted ratio. */
	private double step;

	/** Fractional index of the current output sample in the current buffer. */
	private double index;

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
	public SampleAndHoldResampler(IAudioSource source, double ratio, int bufferSize) {
		// No history: the held sample never looks back.
		super(source, bufferSize, 0);

		/*
		 * Invert the ratio to get the step in the source stream
		 */
		step = 1 / ratio;
		reset();
	}

	@Override
	public void setRatio(double ratio) {
		// inverse the ratio
		step = 1 / ratio;
	}

	@Override
	public void reset() {
		super.reset();
		index = bufferSize - step;
	}

	@Override
	public int resample(float[] buffer) {
		int sourceIndex = 0;
		for (int i = 0; i < buffer.length; i++) {
			// index in the buffer
			index += step;
			// Truncating, not rounding, means the held value is the most recent sample at or
			// before the position.
			sourceIndex = (int) index;

			// Prefetch if needed
			sourceIndex -= prefetch(sourceIndex);

			// Hold the sample
			buffer[i] = super.getSample(sourceIndex);
		}

		if (sourceIndex <= eosIndex) {
			return buffer.length;
		}

		// Precisely compute the remaining samples
		sourceIndex = (int) (index + step);
		// Overshoot in source samples divided by step, rounded, gives the outputs that came past
		// end of stream.
		return (int) (buffer.length - (sourceIndex - eosIndex) / step + 0.5);
	}

	@Override
	protected void fetchNextBuffer() {
		super.fetchNextBuffer();
		index -= bufferSize;
	}

	@Override
	public int getLatency() {
		// No delay is introduced by this resampler
		return 0;
	}
}
