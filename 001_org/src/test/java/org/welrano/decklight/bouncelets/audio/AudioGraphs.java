/*
 * Supplies audio test fixtures. writeWav turns two float channels into a 16-bit little-endian
 * stereo WAV at 44100 Hz. Capture is a sink bouncelet that stores each new input block, so a test
 * can read a channel back as one array once the graph has stopped. Tests write the file, play it
 * through a FileReader and inspect what Capture kept.
 */
package org.welrano.decklight.bouncelets.audio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;

/**
 * Test helpers for audio graphs: a 16-bit stereo WAV file to read and a sink keeping its input.
 */
public class AudioGraphs {

	/**
	 * right must be at least as long as left, whose length sets the frame count; samples are
	 * scaled by 32767 and rounded, so 1.0 becomes 32767 and -1.0 becomes -32767.
	 */
	public static File writeWav(File file, float[] left, float[] right) throws Exception {
		byte[] bytes = new byte[left.length * 4];
		for (int i = 0; i < left.length; i++) {
			int l = Math.round(left[i] * 32767);
			int r = Math.round(right[i] * 32767);
			// Each frame takes four bytes: left low, left high, right low, right high.
			bytes[4 * i] = (byte) l;
			bytes[4 * i + 1] = (byte) (l >> 8);
			bytes[4 * i + 2] = (byte) r;
			bytes[4 * i + 3] = (byte) (r >> 8);
		}
		AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, left.length),
				AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/** Sink that keeps every new block of each channel. */
	public static class Capture extends Bouncelet {
		public InAudio inAudio = new InAudio("in", "Captured audio");
		/**
		 * One entry per captured block, each holding copies of all its channels.
		 */
		private final List<float[][]> blocks = new ArrayList<float[][]>();

		public Capture() {
			super("test.capture", "Keep the audio", true);
		}

		@Override
		public boolean isSink() {
			return true;
		}

		@Override
		public void cycle() {
			// Only modified input is kept, so a block left unchanged over several cycles is stored
			// once.
			if (inAudio.isModified()) {
				WaveData wave = inAudio.read();
				float[][] copy = new float[wave.nbChannels][];
				for (int c = 0; c < wave.nbChannels; c++)
					copy[c] = wave.data[c].clone();
				blocks.add(copy);
			}
		}

		/**
		 * Joins channel chan of every block in capture order: the first pass sizes the array and
		 * the second copies; with no blocks the result is empty.
		 */
		public float[] channel(int chan) {
			int size = 0;
			for (float[][] block : blocks)
				size += block[chan].length;
			float[] result = new float[size];
			int pos = 0;
			for (float[][] block : blocks) {
				System.arraycopy(block[chan], 0, result, pos, block[chan].length);
				pos += block[chan].length;
			}
			return result;
		}
	}

}
