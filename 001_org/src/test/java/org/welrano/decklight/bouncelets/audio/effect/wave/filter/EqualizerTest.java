/*
 * Plays three summed tones through an Equalizer in a SimpleEngine graph of FileReader, Equalizer
 * and AudioGraphs.Capture, then measures each tone's level in captured channel 0. equalize writes
 * the tones to a temporary stereo WAV, sets the given band levels by index, plays to the end and
 * disposes the engine. level extracts one tone's amplitude with a single-frequency Fourier sum.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.decklight.bouncelets.audio.AudioGraphs;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.line.FileReader;
import org.welrano.tools.SimpleEngine;

public class EqualizerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final double[] TONES = { 100, 1000, 8000 };

	/** Level of the tone at hz over the one second from second 1, where every tone has whole periods. */
	private static double level(float[] wave, double hz) {
		// 100, 1000 and 8000 Hz each complete whole periods in 44100 samples, so the other tones
		// add nothing; a sine of amplitude A gives hypot(re, im) = A·44100/2, so the factor
		// 2/44100 returns A.
		double re = 0, im = 0;
		for (int i = 44100; i < 2 * 44100; i++) {
			re += wave[i] * Math.cos(2 * Math.PI * hz * i / 44100.0);
			im += wave[i] * Math.sin(2 * Math.PI * hz * i / 44100.0);
		}
		return 2 * Math.hypot(re, im) / 44100;
	}

	/** Channel 0 of the tones played through an equalizer with these band levels, from band 0. */
	private float[] equalize(double... bandDb) throws Exception {
		// AudioConfig is global; setting it here makes every run use 44100 Hz and blocks of 512
		// whatever earlier tests left.
		AudioConfig.setSampleRate(SampleRate.r44100);
		AudioConfig.setBlockSize(PowerOf2.p512);
		float[] tones = new float[3 * 44100];
		// Three tones of 0.2 sum to at most 0.6, inside the WAV's full scale.
		for (int i = 0; i < tones.length; i++)
			for (double hz : TONES)
				tones[i] += (float) (0.2 * Math.sin(2 * Math.PI * hz * i / 44100.0));

		SimpleEngine engine = new SimpleEngine();
		engine.init();
		FileReader reader = new FileReader();
		reader.setRealTime(false);
		Equalizer equalizer = new Equalizer();
		AudioGraphs.Capture out = new AudioGraphs.Capture();
		engine.addBouncelets(reader, equalizer, out);
		engine.connect(reader.outAudio, equalizer.inAudio);
		engine.connect(equalizer.outAudio, out.inAudio);
		// Only the first bandDb.length bands are set; the others keep their default.
		for (int i = 0; i < bandDb.length; i++)
			engine.setInput(equalizer.getBand(i), bandDb[i]);
		engine.setInput(reader.inFile, AudioGraphs.writeWav(folder.newFile("in.wav"), tones, tones).toURI().toURL());
		engine.commitPlayAndWaitForStop();
		engine.dispose();
		return out.channel(0);
	}

	@Test
	public void flatBandsLeaveEveryToneAtItsLevel() throws Exception {
		// With no arguments every band stays at its default; 0.022 is the lower 1 dB bound,
		// 0.2·10^(-1/20) ≈ 0.178, while the upper bound 0.224 lies further away.
		float[] out = equalize();
		// within 1 dB of the input's 0.2 from 100 Hz to 8 kHz
		for (double hz : TONES)
			assertEquals("level at " + hz + " Hz", 0.2, level(out, hz), 0.022);
	}

	@Test
	public void aBandCutsTheRangeOfItsLabel() throws Exception {
		// band 5 is labelled [689-1378 Hz]
		float[] out = equalize(0, 0, 0, 0, 0, -100);
		// -100 dB on band 5 only has to bring 1000 Hz below half its input level, while the tones
		// outside the band keep 0.2 within 1 dB.
		assertTrue("level at 1000 Hz " + level(out, 1000), level(out, 1000) < 0.1);
		assertEquals(0.2, level(out, 100), 0.022);
		assertEquals(0.2, level(out, 8000), 0.022);
	}

	@Test
	public void moreChannelsGetTheirOwnEngines() {
		Equalizer equalizer = new Equalizer();
		equalizer.inAudio.write(new WaveData(1, 512));
		equalizer.cycle();
		equalizer.inAudio.write(new WaveData(2, 512));
		equalizer.cycle();
		// A later block with two channels must give a two-channel output, not one shaped by the
		// earlier one-channel block.
		assertEquals(2, equalizer.outAudio.get().nbChannels);
	}

}
