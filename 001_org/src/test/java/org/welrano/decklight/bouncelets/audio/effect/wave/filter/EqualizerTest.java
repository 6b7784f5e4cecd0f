package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.decklight.bouncelets.audio.AudioGraphs;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;
import org.welrano.decklight.bouncelets.audio.line.FileReader;
import org.welrano.tools.SimpleEngine;

public class EqualizerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final double[] TONES = { 100, 1000, 8000 };

	/** Level of the tone at hz over the one second from second 1, where every tone has whole periods. */
	private static double level(float[] wave, double hz) {
		double re = 0, im = 0;
		for (int i = 44100; i < 2 * 44100; i++) {
			re += wave[i] * Math.cos(2 * Math.PI * hz * i / 44100.0);
			im += wave[i] * Math.sin(2 * Math.PI * hz * i / 44100.0);
		}
		return 2 * Math.hypot(re, im) / 44100;
	}

	@Test
	public void flatBandsLeaveEveryToneAtItsLevel() throws Exception {
		AudioConfig.setSampleRate(SampleRate.r44100);
		AudioConfig.setBlockSize(PowerOf2.p512);
		float[] tones = new float[3 * 44100];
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
		engine.setInput(reader.inFile, AudioGraphs.writeWav(folder.newFile("in.wav"), tones, tones).toURI().toURL());
		engine.commitPlayAndWaitForStop();
		engine.dispose();

		// within 1 dB of the input's 0.2 from 100 Hz to 8 kHz
		for (double hz : TONES)
			assertEquals("level at " + hz + " Hz", 0.2, level(out.channel(0), hz), 0.022);
	}

}
