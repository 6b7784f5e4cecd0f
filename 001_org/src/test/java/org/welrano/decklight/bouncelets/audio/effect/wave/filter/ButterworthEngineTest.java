/*
 * Checks second-order Butterworth filters from ButterworthEngine's lowpass, highpass and bandpass
 * factories against expected peak gains, a band edge above Nyquist, and processWeighted against
 * plain per-sample process. gain feeds a one second sine from tone through a filter and returns
 * the peak of the second half of the output. AudioConfig's sample rate is global, so tests set it
 * first and restoreSampleRate puts 44100 back after each one.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;

public class ButterworthEngineTest {

	@After
	public void restoreSampleRate() {
		AudioConfig.setSampleRate(SampleRate.r44100);
	}

	/**
	 * Sine of level 1 at hz over n samples, using the sample rate AudioConfig holds at call time,
	 * so setSampleRate must come before it.
	 */
	private static float[] tone(double hz, int n) {
		float[] result = new float[n];
		for (int i = 0; i < n; i++)
			result[i] = (float) Math.sin(2 * Math.PI * hz * i / AudioConfig.getSampleRate());
		return result;
	}

	/** Peak output level over the second half of a one second tone of level 1. */
	private static double gain(ButterworthEngine filter, double hz) {
		float[] in = tone(hz, AudioConfig.getSampleRate());
		double peak = 0;
		for (int i = 0; i < in.length; i++) {
			float out = filter.process(in[i]);
			// Only samples past the midpoint count, so the filter's start-up transient cannot
			// raise the peak.
			if (i > in.length / 2)
				peak = Math.max(peak, Math.abs(out));
		}
		return peak;
	}

	@Test
	public void filtersPassTheirBandAndCutTheRest() {
		AudioConfig.setSampleRate(SampleRate.r44100);
		// second order: -3 dB at the cutoff, -12 dB an octave beyond it
		assertEquals(1.0, gain(ButterworthEngine.getLowpassFilter(1000), 100), 0.01);
		assertEquals(Math.sqrt(0.5), gain(ButterworthEngine.getLowpassFilter(1000), 1000), 0.01);
		// For second order the gain at twice the cutoff is about 1/sqrt(1+2^4) ≈ 0.243, within
		// 0.01 of 0.24; 500 Hz is the same octave below a 1000 Hz highpass.
		assertEquals(0.24, gain(ButterworthEngine.getLowpassFilter(1000), 2000), 0.01);
		assertEquals(Math.sqrt(0.5), gain(ButterworthEngine.getHighpassFilter(1000), 1000), 0.01);
		assertEquals(0.24, gain(ButterworthEngine.getHighpassFilter(1000), 500), 0.01);
		assertEquals(1.0, gain(ButterworthEngine.getHighpassFilter(1000), 8000), 0.01);
		// band pass: 1 at the geometric centre, -3 dB at both edges
		assertEquals(1.0, gain(ButterworthEngine.getBandpassFilter(500, 2000), 1000), 0.01);
		assertEquals(Math.sqrt(0.5), gain(ButterworthEngine.getBandpassFilter(500, 2000), 500), 0.01);
		assertEquals(Math.sqrt(0.5), gain(ButterworthEngine.getBandpassFilter(500, 2000), 2000), 0.01);
		assertTrue(gain(ButterworthEngine.getBandpassFilter(500, 2000), 50) < 0.1);
	}

	@Test
	public void bandEdgeAboveNyquistIsKeptStable() {
		// the equalizer's top band ends at 22049 Hz, above Nyquist at 32 kHz
		AudioConfig.setSampleRate(SampleRate.r32000);
		// At 32000 Hz Nyquist is 16000, so the band's upper edge lies past it; the check only asks
		// for a bounded gain between 0.5 and 1.1 at 15000 Hz.
		double gain = gain(ButterworthEngine.getBandpassFilter(13935, AudioConfig.MAX_FREQUENCY), 15000);
		assertTrue("gain " + gain, gain > 0.5 && gain < 1.1);
	}

	@Test
	public void processWeightedAddsTheFilteredSignalWithARampedWeight() {
		ButterworthEngine weighted = ButterworthEngine.getLowpassFilter(2000);
		ButterworthEngine plain = ButterworthEngine.getLowpassFilter(2000);
		float[] in = tone(1500, 512);
		float[] out = in.clone();
		weighted.processWeighted(in, out, 0f, 2f);
		// Both filters start fresh and see the same samples, so plain.process yields the filtered
		// value; the weight ramps from 0 toward 2 across the block, e.g. 1.0 at i = 256 of 512.
		for (int i = 0; i < in.length; i++)
			assertEquals(in[i] + plain.process(in[i]) * 2f * i / in.length, out[i], 1e-4);
	}

}
