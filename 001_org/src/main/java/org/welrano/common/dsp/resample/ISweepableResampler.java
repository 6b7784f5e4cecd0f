package org.welrano.common.dsp.resample;

/**
 * A resampler whose ratio can change while it runs.
 */
public interface ISweepableResampler extends IResampler {

	/**
	 * @param ratio
	 *            the new number of output samples per input sample.
	 */
	void setRatio(double ratio);
}
