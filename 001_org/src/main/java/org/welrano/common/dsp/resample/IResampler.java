package org.welrano.common.dsp.resample;

/**
 * Abstraction for all resampling algorithm.
 */
public interface IResampler {

	/**
	 * Returns resampled values.
	 * 
	 * @param buffer
	 *            the buffer to fill.
	 * @return the index following the last valid entry, or the buffer length if
	 *         more data may be available.
	 */
	int resample(float[] buffer);

	/**
	 * Drop all buffered values.
	 */
	void reset();

	/**
	 * @return the number of samples of latency in the digital filter.
	 */
	int getLatency();
}
