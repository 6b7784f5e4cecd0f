/*
 * Tests DemuxAudioSource over an in-memory stereo stream of 16-bit signed big-endian samples,
 * wrapped in AudioInputStreamSource. The asserts check that reading one channel fetches a block of
 * frames that the other channel then reads from. They also check that the next read of a channel
 * moves on to the following block, that a read past the end returns 0, and that a count smaller
 * than the block takes only that many frames.
 */
package org.welrano.common.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Test;
import org.welrano.common.audio.file.AudioInputStreamSource;

public class DemuxAudioSourceTest {

	@Test
	public void channelsOfOneBlockShareItAndTheEndGivesZero() {
		// three stereo frames of 16-bit big-endian: (0.5, -0.5) (-1, 0.25) (0.25, 0.5)
		byte[] data = { 0x40, 0, (byte) 0xc0, 0, (byte) 0x80, 0, 0x20, 0, 0x20, 0, 0x40, 0 };
		DemuxAudioSource demux = new DemuxAudioSource(new AudioInputStreamSource(new AudioInputStream(
				new ByteArrayInputStream(data), new AudioFormat(8000, 16, 2, true, true), 3)));
		assertEquals(2, demux.getNbChannels());
		float[] left = new float[3];
		float[] right = new float[2];
		// Written at offset 1, so left[0] keeps its initial 0.
		assertEquals(2, demux.getSamples(left, 1, 2));
		demux.setChan(1);
		assertEquals(2, demux.getSamples(right, 0, 2));
		assertArrayEquals(new float[] { 0f, 0.5f, -1f }, left, 0f);
		assertArrayEquals(new float[] { -0.5f, 0.25f }, right, 0f);
		// channel 1 again: the next block
		assertEquals(1, demux.getSamples(right, 0, 2));
		assertEquals(0.5f, right[0], 0f);
		demux.setChan(0);
		assertEquals(1, demux.getSamples(left, 0, 2));
		assertEquals(0.25f, left[0], 0f);
		// Every frame of channel 0 has been read, so nothing more comes back.
		assertEquals(0, demux.getSamples(left, 0, 2));
	}

	@Test
	public void aSmallerCountTakesNoMoreThanCount() {
		// six stereo frames of 16-bit big-endian: left 0.125 * frame, right -0.125 * frame
		byte[] data = new byte[24];
		for (int i = 0; i < 6; i++) {
			// Only the high byte is set, so i * 0x10 becomes i * 4096 out of 32768, i.e. 0.125 *
			// i; frame 3 gives 0.375.
			data[i * 4] = (byte) (i * 0x10);
			data[i * 4 + 2] = (byte) (-i * 0x10);
		}
		DemuxAudioSource demux = new DemuxAudioSource(new AudioInputStreamSource(new AudioInputStream(
				new ByteArrayInputStream(data), new AudioFormat(8000, 16, 2, true, true), 6)));
		float[] block = new float[3];
		float[] one = new float[1];
		assertEquals(3, demux.getSamples(block, 0, 3));
		demux.setChan(1);
		assertEquals(3, demux.getSamples(block, 0, 3));
		// a smaller next block
		assertEquals(1, demux.getSamples(one, 0, 1));
		// Frame 3 of channel 1, because the first block took frames 0 to 2.
		assertEquals(-0.375f, one[0], 0f);
		demux.setChan(0);
		assertEquals(1, demux.getSamples(one, 0, 1));
		assertEquals(0.375f, one[0], 0f);
		// a smaller count within a block
		assertEquals(2, demux.getSamples(block, 0, 2));
		demux.setChan(1);
		assertEquals(1, demux.getSamples(one, 0, 1));
		// Channel 0 took frames 4 and 5, and channel 1 reads only frame 4, giving -0.5.
		assertEquals(-0.5f, one[0], 0f);
	}
}
