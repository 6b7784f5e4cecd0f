/*
 * Runs FileReader, FileWriter, AudioIn and AudioOut bouncelets in small SimpleEngine or Decklight
 * graphs and compares what they write with 16-bit PCM the test builds itself. oneSecondOfStereo
 * fills left and right before each test; pcm turns them into interleaved little-endian shorts,
 * read and readAll load the written WAV or raw device file, and assertContains lines the expected
 * samples up with the output after its leading silence. readAndWrite is the reader-to-writer graph
 * shared by the file tests, including one whose URL stream fails half way.
 */
package org.welrano.decklight.bouncelets.audio.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.AudioGraphs;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;
import org.welrano.tools.SimpleEngine;

/**
 * The file and device lines. The device is ALSA's default, which stubs/alsa/asound.conf (named by
 * ALSA_CONFIG_PATH) points at raw 16-bit little-endian files.
 */
public class AudioLinesTest {

	/**
	 * Raw files the ALSA stub configuration plays into and captures from; fixed paths shared by
	 * every run.
	 */
	private static final File PLAYBACK = new File("/tmp/welrano-playback.raw");
	private static final File CAPTURE = new File("/tmp/welrano-capture.raw");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private float[] left;
	private float[] right;

	@Before
	public void oneSecondOfStereo() {
		// The block size of 4096 is what the padding check in the first test and the latency bound
		// below rely on.
		AudioConfig.setSampleRate(SampleRate.r44100);
		AudioConfig.setBlockSize(PowerOf2.p4096);
		left = new float[44100];
		right = new float[44100];
		for (int i = 0; i < left.length; i++) {
			// left stays within -0.4..0.6 and right is a sawtooth from -0.5 up to 0.499 every 1000
			// samples, so both fit 16 bits after scaling by 32767.
			left[i] = 0.1f + 0.5f * (float) Math.sin(i * 0.01);
			right[i] = (i % 1000) / 1000f - 0.5f;
		}
	}

	/** Interleaves left and right as 16-bit little-endian PCM, as AudioGraphs.writeWav does. */
	private byte[] pcm() {
		ByteBuffer buffer = ByteBuffer.allocate(left.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < left.length; i++) {
			// left[0] scales to 3277, so the first expected sample is non-zero, which
			// assertContains needs to find the start.
			buffer.putShort((short) Math.round(left[i] * 32767));
			buffer.putShort((short) Math.round(right[i] * 32767));
		}
		return buffer.array();
	}

	private static short[] shorts(byte[] bytes, ByteOrder order) {
		ShortBuffer buffer = ByteBuffer.wrap(bytes).order(order).asShortBuffer();
		short[] result = new short[buffer.remaining()];
		buffer.get(result);
		return result;
	}

	private static short[] read(File wav) throws Exception {
		AudioInputStream stream = AudioSystem.getAudioInputStream(wav);
		// Sized from frame count times frame size, so readFully reads exactly the audio data after
		// the header.
		byte[] bytes = new byte[(int) stream.getFrameLength() * stream.getFormat().getFrameSize()];
		new DataInputStream(stream).readFully(bytes);
		stream.close();
		// Byte order comes from the file's own format rather than being assumed.
		return shorts(bytes, stream.getFormat().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] readAll(File file) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		byte[] bytes = new byte[(int) raf.length()];
		raf.readFully(bytes);
		raf.close();
		return bytes;
	}

	/** Asserts that expected appears in actual from its first non-zero sample on. */
	private static void assertContains(short[] expected, short[] actual, int tolerance) {
		int start = 0;
		// Leading zeros are the output's silence before the data; since the expected data starts
		// non-zero, none of it is skipped.
		while (actual[start] == 0) {
			start++;
		}
		assertTrue("only " + (actual.length - start) + " samples", actual.length - start >= expected.length);
		for (int i = 0; i < expected.length; i++) {
			// assertEquals runs only for a sample out of tolerance, so the failure names the
			// sample that differs.
			if (Math.abs(expected[i] - actual[start + i]) > tolerance) {
				assertEquals("sample " + i, expected[i], actual[start + i]);
			}
		}
	}

	@Test(timeout = 30000)
	public void fileReaderIntoFileWriterWritesTheSamples() throws Exception {
		File input = AudioGraphs.writeWav(folder.newFile("in.wav"), left, right);
		// 44100 frames fill 11 blocks of 4096, i.e. 45056 frames or 90112 shorts, a multiple of
		// 2·4096.
		short[] actual = readAndWrite(input.toURI().toURL());
		// the last block is filled up with silence
		assertEquals(0, actual.length % (2 * AudioConfig.blockSize()));
		assertContains(shorts(pcm(), ByteOrder.LITTLE_ENDIAN), actual, 0);
	}

	/** Plays the file or URL through a FileReader into a FileWriter and reads the written file. */
	private short[] readAndWrite(URL input) throws Exception {
		File output = new File(folder.getRoot(), "copy.wav");
		SimpleEngine engine = new SimpleEngine();
		engine.init();
		FileReader reader = new FileReader();
		reader.setRealTime(false);
		FileWriter writer = new FileWriter();
		engine.addBouncelets(reader, writer);
		engine.connect(reader.outAudio, writer.inAudio);
		engine.setInput(writer.inFile, output.toURI().toURL());
		engine.setInput(reader.inFile, input);
		engine.commitPlayAndWaitForStop();
		engine.dispose();
		return read(output);
	}

	@Test(timeout = 30000)
	public void sixChannelsInLargeBlocksAreWrittenAndTheReadingEnds() throws Exception {
		AudioConfig.setBlockSize(PowerOf2.p16384);
		ByteBuffer pcm = ByteBuffer.allocate(left.length * 12).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < left.length * 6; i++) {
			// Sample i belongs to channel i % 6 of frame i / 6: even channels take left, odd ones
			// right, scaled by (channel + 1)/6, so channels differ and channel 5 is full scale.
			pcm.putShort((short) Math.round((i % 2 == 0 ? left : right)[i / 6] * 32767 * (i % 6 + 1) / 6));
		}
		File input = folder.newFile("six.wav");
		// Signed 16-bit little-endian, the same byte order as pcm.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), new AudioFormat(44100, 16, 6, true, false),
				left.length), AudioFileFormat.Type.WAVE, input);

		assertContains(shorts(pcm.array(), ByteOrder.LITTLE_ENDIAN), readAndWrite(input.toURI().toURL()), 0);
	}

	@Test(timeout = 30000)
	public void fileReaderEndsAtAReadError() throws Exception {
		final byte[] wav = readAll(AudioGraphs.writeWav(folder.newFile("in.wav"), left, right));
		// the connection is lost half way through the file
		URL url = new URL(null, "lost:in.wav", new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					@Override
					public void connect() {
					}

					@Override
					public InputStream getInputStream() {
						// Only the first half of the WAV's bytes is served, and reading past them
						// throws IOException instead of returning -1.
						return new BufferedInputStream(new FilterInputStream(new ByteArrayInputStream(wav, 0, wav.length / 2)) {
							@Override
							public int read(byte[] b, int off, int len) throws IOException {
								int read = super.read(b, off, len);
								if (read < 0) {
									throw new IOException("connection lost");
								}
								return read;
							}
						});
					}
				};
			}
		});

		short[] actual = readAndWrite(url);
		short[] expected = shorts(pcm(), ByteOrder.LITTLE_ENDIAN);
		// Half the bytes carry about half the samples, so only the first quarter must arrive
		// intact and the copy must be shorter than the whole input.
		assertContains(Arrays.copyOf(expected, expected.length / 4), actual, 0);
		assertTrue("length " + actual.length, actual.length < expected.length);
	}

	@Test
	public void fileWriterCyclesWhileStopped() {
		Decklight server = new Decklight(true);
		Silence silence = new Silence();
		FileWriter writer = new FileWriter();
		server.addBouncelet(silence);
		server.addBouncelet(writer);
		server.addConnection(silence.outAudio, writer.inAudio);
		server.commit();
		server.reset();
		// No assertion: the test passes if two manual cycles of a committed and reset graph throw
		// nothing.
		server.cycleManual();
		server.cycleManual();
		server.dispose();
	}

	@Test(timeout = 30000)
	public void fileReaderIntoAudioOutPlaysOnTheDevice() throws Exception {
		File input = AudioGraphs.writeWav(folder.newFile("in.wav"), left, right);
		// Removed first so the comparison sees only this run's playback.
		PLAYBACK.delete();
		SimpleEngine engine = new SimpleEngine();
		engine.init();
		FileReader reader = new FileReader();
		AudioOut out = new AudioOut();
		engine.addBouncelets(reader, out);
		engine.connect(reader.outAudio, out.inAudio());
		engine.setInput(reader.inFile, input.toURI().toURL());
		engine.commitPlayAndWaitForStop();
		engine.dispose();

		// Tolerance 1 allows a one-step difference between the device file and pcm.
		assertContains(shorts(pcm(), ByteOrder.LITTLE_ENDIAN), shorts(readAll(PLAYBACK), ByteOrder.LITTLE_ENDIAN), 1);
		// the macro's output: the latency of the graph in seconds
		double latency = (Double) out.getOutputPorts().get(0).get();
		// At least one block, 4096/44100 ≈ 0.093 s.
		assertTrue("latency " + latency, latency >= 4096 / 44100.0 && latency < 10);
	}

	@Test(timeout = 30000)
	public void audioInRecordsTheCaptureFile() throws Exception {
		FileOutputStream capture = new FileOutputStream(CAPTURE);
		capture.write(pcm());
		capture.close();

		File output = new File(folder.getRoot(), "rec.wav");
		final SimpleEngine engine = new SimpleEngine();
		engine.init();
		AudioIn in = new AudioIn();
		FileWriter writer = new FileWriter();
		engine.addBouncelets(in, writer);
		engine.connect(in.outAudio, writer.inAudio);
		engine.setInput(writer.inFile, output.toURI().toURL());
		// the capture line runs faster than real time, so two seconds record well over one
		new Thread() {
			@Override
			public void run() {
				try {
					// If interrupted, the thread returns without calling stop.
					Thread.sleep(2000);
				} catch (InterruptedException ex) {
					return;
				}
				// stop ends commitPlayAndWaitForStop on the test thread, which is why engine is
				// final and shared with this thread.
				engine.stop();
			}
		}.start();
		engine.commitPlayAndWaitForStop();
		engine.dispose();

		// The whole capture file must appear in the recording after its leading silence.
		assertContains(shorts(pcm(), ByteOrder.LITTLE_ENDIAN), read(output), 0);
	}
}
