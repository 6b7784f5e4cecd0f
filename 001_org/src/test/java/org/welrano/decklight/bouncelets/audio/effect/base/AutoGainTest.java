/*
 * Checks AutoGain both in a graph and on its own. A quiet 440 Hz tone read from a WAV file is
 * raised into a band below the target level. A second AutoGain with a 0.1 s latency delays the
 * same signal by 4410 frames. A block larger than the previous one is processed whole. The graph
 * test sets the global sample rate and block size first, since its frame counts depend on them.
 */
package org.welrano.decklight.bouncelets.audio.effect.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.decklight.bouncelets.audio.AudioGraphs;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.line.FileReader;
import org.welrano.tools.SimpleEngine;

public class AutoGainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Index of the first non-zero sample; the wave needs one, or the loop runs past the array end
	 * and throws.
	 */
	private static int firstSound(float[] wave) {
		int i = 0;
		while (wave[i] == 0f)
			i++;
		return i;
	}

	@Test
	public void quietInputIsRaisedToTheTargetAndDelayedByTheLatency() throws Exception {
		AudioConfig.setSampleRate(SampleRate.r44100);
		AudioConfig.setBlockSize(PowerOf2.p512);
		float[] tone = new float[3 * 44100];
		for (int i = 0; i < tone.length; i++)
			tone[i] = (float) (0.05 * Math.sin(2 * Math.PI * 440 * i / 44100.0 + 1.0));

		SimpleEngine engine = new SimpleEngine();
		engine.init();
		FileReader reader = new FileReader();
		reader.setRealTime(false);
		AutoGain direct = new AutoGain();
		AutoGain delayed = new AutoGain();
		AudioGraphs.Capture directOut = new AudioGraphs.Capture();
		AudioGraphs.Capture delayedOut = new AudioGraphs.Capture();
		engine.addBouncelets(reader, direct, delayed, directOut, delayedOut);
		engine.connect(reader.outAudio, direct.inAudio);
		engine.connect(reader.outAudio, delayed.inAudio);
		engine.connect(direct.outAudio, directOut.inAudio);
		engine.connect(delayed.outAudio, delayedOut.inAudio);
		// Troubleshoot is off on both, so the two differ only in latency.
		engine.setInput(direct.inTroubleshoot, false);
		engine.setInput(delayed.inTroubleshoot, false);
		// 0.1 s at 44100 Hz is the 4410 frames expected below.
		engine.setInput(delayed.inLatency, 0.1);
		engine.setInput(reader.inFile, AudioGraphs.writeWav(folder.newFile("in.wav"), tone, tone).toURI().toURL());
		engine.commitPlayAndWaitForStop();
		engine.dispose();

		float[] out = directOut.channel(0);
		// The delayed output starts 4410 frames after the direct one; channel 1 can stand in for
		// channel 0 because the file has the tone on both.
		assertEquals(4410, firstSound(delayedOut.channel(1)) - firstSound(out));

		// after two seconds the mean level is within the 1 dB band below the -3 dB target
		int from = firstSound(out) + 2 * 44100;
		double sum = 0;
		for (int i = from; i < from + 44100 / 2; i++)
			sum += Math.abs(out[i]);
		double level = sum / (44100 / 2);
		// upper = 0.708 × 0.5 ≈ 0.354; the check accepts about 0.309 (upper / 1.122, less 2%) up
		// to 0.361 (upper plus 2%).
		double upper = AudioMath.dbToLevel(-3) * 0.5;
		assertTrue("level " + level, level > upper / AudioMath.dbToLevel(1) * 0.98 && level < upper * 1.02);
	}

	@Test
	public void largerBlocksAreMixedDownWhole() {
		AutoGain gain = new AutoGain();
		// Inputs are written and cycle is called directly, without an engine.
		gain.inTroubleshoot.write(false);
		gain.inAudio.write(new WaveData(2, 256));
		gain.cycle();
		gain.inAudio.write(new WaveData(2, 512));
		gain.cycle();
		// A 512-frame block after a 256-frame one must come out at 512 frames, not cut to the
		// earlier size.
		assertEquals(512, gain.outAudio.get().nbFrames);
	}

}
