package org.welrano.common.dsp.resample;

import java.util.Arrays;

import org.welrano.common.audio.IAudioSource;

/**
 * Buffer sliding mechanism and sample access function.
 */
public abstract class BufferedResampler implements IResampler {

	/** The source audio stream. */
	private final IAudioSource source;

	/** The buffer of the current window. */
	private final float[] buffer;

	/** The length of output window. */
	protected final int bufferSize;

	/** The history window length. */
	private final int historySize;

	/** Points to the end of stream, or bufferSize if we are far from it. */
	protected int eosIndex;

	/**
	 * Constructor.
	 * 
	 * @param source
	 *            the source audio data.
	 * @param bufferSize
	 *            the fixed buffer size.
	 * @param historySize
	 *            the history size needed.
	 */
	public BufferedResampler(IAudioSource source, int bufferSize, int historySize) {
		// The buffer holds historySize retained samples followed by bufferSize fresh ones, so
		// index 0 is the oldest history sample.
		this.source = source;
		this.buffer = new float[bufferSize + historySize];
		this.bufferSize = bufferSize;
		this.historySize = historySize;
		// eosIndex starts at bufferSize so that no end of stream is reported until a short read
		// from the source pulls it down.
		this.eosIndex = bufferSize;
	}

	@Override
	public void reset() {
		Arrays.fill(buffer, 0);
		this.eosIndex = bufferSize;
	}

	/**
	 * Ensures that the specified sample is in the current buffer
	 * 
	 * @param sampleIndex
	 *            the sample index in the stream
	 * @return the number of samples the buffer was shifted by.
	 */
	protected int prefetch(int sampleIndex) {
		int result = 0;
		// Loops because one call may jump more than a whole block when the step is large; each
		// pass shifts the stream by bufferSize.
		while (sampleIndex >= buffer.length) {
			fetchNextBuffer();
			sampleIndex -= bufferSize;
			result += bufferSize;
		}
		return result;
	}

	/**
	 * Retrieve a sample at the specified index from the buffer.
	 * 
	 * @param sampleIndex
	 *            the intra-buffer index.
	 * @return the value.
	 */
	protected final float getSample(int sampleIndex) {
		return buffer[sampleIndex];
	}

	/*
	 * Move the last historySize values to the start of the buffer, and fetch
	 * the next block of samples from the source.
	 */
	protected void fetchNextBuffer() {
		if (historySize > 0) {
			// Copy the end of old buffer
			System.arraycopy(buffer, buffer.length - historySize, buffer, 0, historySize);
		}
		// Silence after a short read, not the samples of the previous block
		Arrays.fill(buffer, historySize, buffer.length, 0);
		// A full read leaves eosIndex unchanged; a short read of n samples lowers it by bufferSize
		// - n, marking where valid data ends.
		eosIndex += source.getSamples(buffer, historySize, bufferSize);
		eosIndex -= bufferSize;
	}

	/**
	 * Returns the attached source.
	 */
	protected IAudioSource getAudioSource() {
		return source;
	}
}
