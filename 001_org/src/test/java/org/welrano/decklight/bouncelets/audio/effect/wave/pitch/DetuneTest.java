/*
 * Checks that Detune2 outputs only as many frames as its shorter input, and that a DetuneEngine
 * whose shift is changed twice filters away a tone the last shift would push below zero frequency.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;
import org.welrano.decklight.bouncelets.audio.base.WaveData;

public class DetuneTest {

	@Test
	public void detune2CutsTheLongerInputToTheShorterOne() {
		Detune2 detune = new Detune2();
		detune.inAudio1.write(new WaveData(1, 512));
		detune.inAudio2.write(new WaveData(1, 256));
		detune.cycle();
		// 512 and 256 frames in, 256 out.
		assertEquals(256, detune.outAudio.get().nbFrames);
	}

	@Test
	public void antiAliasingFilterFollowsTheShift() {
		AudioConfig.setSampleRate(SampleRate.r44100);
		DetuneEngine engine = new DetuneEngine(44100, 4410, 5);
		engine.setShift(-100);
		// Only the last shift, -1000 Hz, should decide the filter, not the earlier -100.
		engine.setShift(-1000);
		// 50 periods of 500 Hz: shifted down by 1000 Hz it would wrap around, so the filter cuts it
		float[] tone = new float[4410];
		for (int i = 0; i < tone.length; i++)
			tone[i] = (float) Math.sin(2 * Math.PI * 500 * i / 44100.0);
		float[] out = new float[4410];
		engine.process(tone, out, true);
		engine.process(tone, out, true);
		float peak = 0;
		for (float value : out)
			peak = Math.max(peak, Math.abs(value));
		// A 500 Hz tone of level 1 must come out below 0.05 in what out holds after the second
		// process call.
		assertTrue("peak " + peak, peak < 0.05);
	}

}
