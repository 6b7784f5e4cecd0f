/*
 * Runs whole graphs through SimpleEngine and the Decklight server. One test plays a WAV file until
 * the engine stops, and another sends play state events to a listener. A third cycles by hand and
 * checks time and frame counts, and a fourth lists the registered bouncelet types and copies each
 * prototype. CountingHole, a BlackHole that sums the frames of every block it reads, measures what
 * reached the end of a graph. Each test adds its bouncelets before connecting them and disposes
 * the server or engine it created.
 */
package org.welrano.decklight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.line.BlackHole;
import org.welrano.decklight.bouncelets.audio.line.FileReader;
import org.welrano.decklight.bouncelets.audio.line.Silence;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateChangeListener;
import org.welrano.tools.SimpleEngine;

/**
 * The engine's jobs: play a graph until its sources end, play state events, manual mode and the
 * bouncelet library.
 */
public class DecklightTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Counts the frames it absorbs. */
	private static class CountingHole extends BlackHole {
		/**
		 * Sum of nbFrames over all cycles so far.
		 */
		long frames;

		@Override
		public void cycle() {
			// Counts a block on every cycle without checking isModified.
			frames += inAudio.read().nbFrames;
		}
	}

	@Test(timeout = 30000)
	public void simpleEnginePlaysFileToItsEndAndStops() throws Exception {
		// 20000 frames of 16-bit mono at 44100 Hz, about 0.45 s, each a sine sample of peak 8000
		// stored low byte first to match the little-endian format below.
		int nbFrames = 20000;
		byte[] pcm = new byte[nbFrames * 2];
		for (int i = 0; i < nbFrames; i++) {
			short v = (short) (8000 * Math.sin(i * 0.05));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		File file = folder.newFile("tone.wav");
		AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, nbFrames),
				AudioFileFormat.Type.WAVE, file);

		SimpleEngine engine = new SimpleEngine();
		engine.init();
		FileReader reader = new FileReader();
		reader.setRealTime(false);
		CountingHole hole = new CountingHole();
		engine.addBouncelets(reader, hole);
		engine.connect(reader.outAudio, hole.inAudio);
		// The file reaches the reader as a URL on its inFile input.
		engine.setInput(reader.inFile, file.toURI().toURL());
		// returns only once the graph has reported STOP
		engine.commitPlayAndWaitForStop();
		engine.dispose();

		// Only a lower bound is checked: every frame of the file must reach the hole, and frames
		// counted past its end do not fail the test.
		assertTrue("frames: " + hole.frames, hole.frames >= nbFrames);
	}

	@Test(timeout = 30000)
	public void listenersHearPlayAndStop() throws Exception {
		// A blocking queue lets the test wait with poll for states the listener may deliver on
		// another thread.
		final BlockingQueue<PlayState> states = new LinkedBlockingQueue<PlayState>();
		Decklight server = new Decklight();
		server.addPlayStateChangeListener(new PlayStateChangeListener() {
			@Override
			public void playStateChanged(PlayState newState, long when) {
				states.add(newState);
			}
		});
		Silence silence = new Silence();
		CountingHole hole = new CountingHole();
		server.addBouncelet(silence);
		server.addBouncelet(hole);
		server.addConnection(silence.outAudio, hole.inAudio);
		long time = server.getTime();
		server.commit(time);
		server.setPlayState(PlayState.PLAY, time);
		server.commit(time);
		// PLAY must arrive within 10 s of the second commit; poll returns null on timeout, which
		// fails the equality.
		assertEquals(PlayState.PLAY, states.poll(10, TimeUnit.SECONDS));

		time = server.getTime();
		server.setPlayState(PlayState.STOP, time);
		server.commit(time);
		assertEquals(PlayState.STOP, states.poll(10, TimeUnit.SECONDS));
		server.dispose();

		// Frames reached the hole between PLAY and STOP, so the graph really cycled while playing.
		assertTrue(hole.frames > 0);
	}

	@Test
	public void manualModeCyclesGraphOneBlockAtATime() {
		Decklight server = new Decklight(true);
		Silence silence = new Silence();
		CountingHole hole = new CountingHole();
		server.addBouncelet(silence);
		server.addBouncelet(hole);
		server.addConnection(silence.outAudio, hole.inAudio);
		// Sets two channels on silence, then commits and resets before the first manual cycle.
		server.setInput(silence.inChannels, 2);
		server.commit();
		server.reset();
		for (int i = 0; i < 3; i++) {
			server.cycleManual();
		}
		// The block size is global AudioConfig state that other tests such as SpectrumMacrosTest
		// set, so the expectation is read from it instead of fixed.
		int blockSize = AudioConfig.blockSize();
		// After three cycles the hole has three blocks but getTime reports two, so the time trails
		// the frame count by one block: with 512 frames, 1536 absorbed against a time of 1024.
		assertEquals(2 * blockSize, server.getTime());
		assertEquals(3 * blockSize, hole.frames);
		assertEquals(2, hole.inAudio.peek().nbChannels);
		server.dispose();
	}

	@Test
	public void libraryListsEveryTypeAndCopiesPrototypes() {
		Decklight server = new Decklight(true);
		Map<String, BounceletBase> types = server.getBounceletTypes();
		// Every key starts with this prefix; the set must match exactly, so adding or removing a
		// registered type needs a change here.
		String p = "audio.";
		String[] expected = { p + "config", p + "convert.format.blocksize",
				p + "convert.format.spectrum2frequencies", p + "convert.format.value2wave",
				p + "convert.format.spectrum2wave", p + "convert.format.wave2spectrum",
				p + "convert.format.wave2windows", p + "convert.format.windows2wave",
				p + "convert.format.wave2frequencies", p + "effect.base.add", p + "effect.base.sub",
				p + "effect.base.am", p + "effect.base.autogain", p + "effect.base.dcblock",
				p + "effect.base.gain", p + "effect.base.skull", p + "effect.base.swap",
				p + "effect.base.volume", p + "effect.wave.filter.bandpass",
				p + "effect.wave.filter.djeq", p + "effect.wave.filter.equalizer",
				p + "effect.wave.filter.equalizer-jumbo", p + "effect.wave.filter.highfilter",
				p + "effect.wave.filter.highpass", p + "effect.wave.filter.hilbert",
				p + "effect.wave.filter.lowpass", p + "effect.wave.filter.sledgehammer",
				p + "effect.wave.pitch.detune", p + "effect.wave.pitch.detune2",
				p + "line.audio-in", p + "line.audio-out", p + "line.blackhole",
				p + "line.file.file-reader", p + "line.file.file-writer", p + "line.silence" };
		// Set equality ignores the key order of the map, so the TreeSet matches any set with the
		// same keys.
		assertEquals(new TreeSet<String>(Arrays.asList(expected)), types.keySet());
		for (BounceletBase prototype : types.values()) {
			// newInstance must give a new object of the same class, with the same name and as many
			// input and output ports as the prototype.
			BounceletBase copy = prototype.newInstance();
			assertNotSame(prototype, copy);
			assertSame(prototype.getClass(), copy.getClass());
			assertEquals(prototype.getName(), copy.getName());
			assertEquals(prototype.getInputPorts().size(), copy.getInputPorts().size());
			assertEquals(prototype.getOutputPorts().size(), copy.getOutputPorts().size());
		}
		server.dispose();
	}
}
