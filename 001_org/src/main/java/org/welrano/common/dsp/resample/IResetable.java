package org.welrano.common.dsp.resample;

/**
 * Something whose buffered state can be dropped, e.g. an audio source feeding a resampler.
 */
public interface IResetable {

	/**
	 * Drop all buffered values.
	 */
	void reset();
}
