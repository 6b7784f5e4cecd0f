package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;

/**
 * Sinc resampler whose ratio can change while it runs.
 */
public class SweepableSincResampler implements ISweepableResampler {

	private final SweepableSincLiConvolvedAudioSource source;
	private final int latency;

	/**
	 * Creates a new instance based on the provided parameters.
	 * 
	 * @param source The live-stream or {@link BufferedSource} to resample
	 * @param ratio The number of output samples per input sample
	 * @param nbSamplesPerZeroCross The sample oversampling factor
	 * @param nbZeroCross The number of zero-crossings for the sinc kernel to pass/create
	 * @param kaiserAttenuationDb The kaiser window attenuation in dB for the kernel
	 * @param antiAliasing How much the bandwidth of the kernel should be scaled, usually 0..1.
	 * 				if the ratio is 1, this value is ignored.
	 * @param bufferSize The size of the internal source buffer
	 */
	public SweepableSincResampler(IAudioSource source, double ratio, int nbSamplesPerZeroCross, int nbZeroCross, float kaiserAttenuationDb, float antiAliasing, int bufferSize) {
		// The kernel needs at least one zero crossing on each side.
		if(nbZeroCross < 1) {
			throw new IllegalArgumentException();
		}
		this.source = new SweepableSincLiConvolvedAudioSource(source, nbSamplesPerZeroCross, nbZeroCross, kaiserAttenuationDb, bufferSize, antiAliasing, ratio);
		// Fixed at half the kernel width in source samples; setRatio does not change it.
		this.latency = nbZeroCross;
	}

	@Override
	public void reset() {
		source.reset();
	}

	@Override
	public int resample(float[] output) {
		return source.getSamples(output, 0, output.length);
	}
	
	@Override
	public void setRatio(double ratio) {
        // Takes effect from the next output sample; the read position is kept.
        source.setRatio(ratio);
    }

	@Override
	public int getLatency() {
		return latency;
	}
}
