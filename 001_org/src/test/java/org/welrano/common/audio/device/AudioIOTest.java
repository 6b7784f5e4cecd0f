/*
 * Builds a two-second-ish stereo 16-bit little-endian PCM stream in memory, plays it through
 * AudioIO's default device block by block, then reads back the raw file that playback wrote and
 * compares every sample. Data goes from ByteBuffer to AudioInputStream, then to
 * AudioInputStreamSource float blocks, then to AudioIO.play, then to the file. requestPlayBack
 * must come before the first play, and releasePlayBack must finish before the file is read.
 */
package org.welrano.common.audio.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Test;
import org.welrano.common.audio.file.AudioInputStreamSource;

/**
 * Playback as AudioPlayTest does it; ALSA_CONFIG_PATH (stubs/alsa/asound.conf) makes ALSA's default
 * device write it to a raw file.
 */
public class AudioIOTest {

	/**
	 * Target of the ALSA configuration named in the class comment; deleted before playback so only
	 * this run's output is compared.
	 */
	private static final File PLAYBACK = new File("/tmp/welrano-playback.raw");

	@Test(timeout = 30000)
	public void playsAStreamBlockByBlockOnTheDefaultDevice() throws Exception {
		// 10000 frames × 2 channels × 2 bytes = 40000 bytes, little-endian to match the format's
		// bigEndian = false.
		ByteBuffer pcm = ByteBuffer.allocate(10000 * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 10000; i++) {
			// Left channel is a sine of amplitude 8000 offset by 1, right channel a ramp from
			// -5000 to 4999; both stay inside the short range.
			pcm.putShort((short) (1 + 8000 * Math.sin(i * 0.01)));
			pcm.putShort((short) (i - 5000));
		}
		AudioInputStream stream = new AudioInputStream(new ByteArrayInputStream(pcm.array()),
				new AudioFormat(44100, 16, 2, true, false), 10000);
		AudioInputStreamSource source = new AudioInputStreamSource(stream);
		PLAYBACK.delete();

		AudioIO device = AudioIO.instance();
		int bufferSize = device.preferredFrameSize();
		float[][] buffer = new float[2][bufferSize];
		// Asks for two channels at 44100 Hz with blocks of the device's preferred size, which is
		// the size of buffer.
		device.requestPlayBack(0, 2, 44100, bufferSize, -1);
		int amount = source.getSamples(buffer);
		while (amount > 0) {
			for (int chan = 0; chan < 2; chan++) {
				// A short last block leaves the previous block's samples after amount; zeroing
				// them plays silence as padding, so the file can be longer than the input.
				Arrays.fill(buffer[chan], amount, bufferSize, 0f);
			}
			device.play(buffer);
			amount = source.getSamples(buffer);
		}
		device.releasePlayBack();

		RandomAccessFile raw = new RandomAccessFile(PLAYBACK, "r");
		byte[] played = new byte[(int) raw.length()];
		raw.readFully(played);
		raw.close();
		// Only the first 10000 frames × 2 channels = 20000 shorts are compared; a tolerance of 1
		// allows for rounding in the float round trip.
		assertTrue(played.length >= pcm.capacity());
		ByteBuffer actual = ByteBuffer.wrap(played).order(ByteOrder.LITTLE_ENDIAN);
		pcm.rewind();
		for (int i = 0; i < 20000; i++) {
			assertEquals("sample " + i, pcm.getShort(), actual.getShort(), 1);
		}
	}
}
