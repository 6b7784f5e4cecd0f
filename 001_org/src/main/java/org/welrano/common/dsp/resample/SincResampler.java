package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;
import org.welrano.common.math.Fraction;

/**
 * A simple sinc based resampler. 
 *
 */
public class SincResampler implements IResampler {

	private final SincLiConvolvedAudioSource source;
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
	public SincResampler(IAudioSource source, Fraction ratio, int nbSamplesPerZeroCross, int nbZeroCross, float kaiserAttenuationDb, float antiAliasing, int bufferSize) {
		// The kernel needs at least one zero crossing on each side.
		if(nbZeroCross < 1) {
			throw new IllegalArgumentException();
		}
		// When downsampling, gain drops with the ratio; ratio 1/2 gives 0.5.
		float amplitudeCorrection = Math.min(ratio.floatValue(), 1f);// no amplitude correction needed when upsampling

		// antiAliasing blends between no extra narrowing (0) and the kernel bandwidth from
		// getBandWidth (1).
		if (!ratio.equals(1L) && antiAliasing != 0) {
			amplitudeCorrection *= 1.0 - antiAliasing + antiAliasing * PolyphaseResampler.getBandWidth(nbZeroCross);
		}
		// A correction of 0.5 doubles the sinc width, halving its cutoff.
		float sincStretch = 1f / amplitudeCorrection; // widen the sinc to match the reduced bandwidth
		// Source samples advanced per output sample; ratio 2 gives step 1/2.
		Fraction srcStep = Fraction.inverse(ratio).seal(); // how we will step through the source according to ratio.
		this.source = new SincLiConvolvedAudioSource(source, nbSamplesPerZeroCross, nbZeroCross, kaiserAttenuationDb, sincStretch, bufferSize, srcStep, amplitudeCorrection);
		// Half the kernel width, counted in source samples.
		this.latency = nbZeroCross;
	}

	@Override
	public void reset() {
		source.reset();
	}

	/**
	 * Resamples the next available samples.
	 * <p>
	 * Note that this method may return a smaller amount of data if the end-of-stream 
	 * has been reached.
	 * 
	 * @param output The output buffer
	 * @return The number of valid samples
	 */
	public int resample(float[] output) {
		return source.getSamples(output, 0, output.length);
	}
	
	@Override
	public int getLatency() {
		return latency;
	}
}
