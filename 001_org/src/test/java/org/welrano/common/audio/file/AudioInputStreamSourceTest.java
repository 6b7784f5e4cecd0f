/*
 * Feeds small hand-built byte arrays through AudioInputStreamSource and checks that it
 * deinterleaves frames into per-channel float arrays scaled so full negative is -1. It returns the
 * number of frames filled, a short count for the last partial block and 0 after that. It also
 * decodes unsigned 8-bit data and mu-law data.
 */
package org.welrano.common.audio.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Test;

public class AudioInputStreamSourceTest {

	/**
	 * The frame length is the byte count divided by the frame size, so data must hold whole
	 * frames.
	 */
	private static AudioInputStreamSource source(AudioFormat format, byte[] data) {
		return new AudioInputStreamSource(new AudioInputStream(new ByteArrayInputStream(data), format,
				data.length / format.getFrameSize()));
	}

	@Test
	public void deinterleavesBlocksAndReturnsZeroAtTheEnd() throws Exception {
		// three stereo frames of 16-bit big-endian: (0.5, -0.5) (-1, 0.25) (0, 0)
		AudioInputStreamSource source = source(new AudioFormat(8000, 16, 2, true, true),
				new byte[] { 0x40, 0, (byte) 0xc0, 0, (byte) 0x80, 0, 0x20, 0, 0, 0, 0, 0 });
		assertEquals(2, source.getNbChannels());
		float[][] block = new float[2][2];
		// The block has room for 2 frames per channel, so the first call takes 2 of the 3 frames.
		assertEquals(2, source.getSamples(block));
		assertArrayEquals(new float[] { 0.5f, -1f }, block[0], 0f);
		assertArrayEquals(new float[] { -0.5f, 0.25f }, block[1], 0f);
		// Only the frame (0, 0) remains; it lands at index 0 of each channel.
		assertEquals(1, source.getSamples(block));
		assertEquals(0f, block[0][0], 0f);
		assertEquals(0, source.getSamples(block));
	}

	@Test
	public void decodesUnsignedBytesAndConvertsOtherEncodings() throws Exception {
		float[][] block = new float[1][3];
		// Unsigned 8-bit values are offset by 128: 0 gives -1, 128 gives 0, and 192 gives (192 -
		// 128) / 128 = 0.5.
		source(new AudioFormat(8000, 8, 1, false, false), new byte[] { 0, (byte) 128, (byte) 192 }).getSamples(block);
		assertArrayEquals(new float[] { -1f, 0f, 0.5f }, block[0], 0f);

		// mu-law goes through Java Sound's decoder first: 0xff is silence, 0x80 full scale
		AudioFormat ulaw = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);
		assertEquals(3, source(ulaw, new byte[] { (byte) 0xff, (byte) 0x80, 0 }).getSamples(block));
		assertEquals(0f, block[0][0], 0f);
		// The loose tolerance covers mu-law's largest level decoding to just under full scale.
		assertEquals(1f, block[0][1], 0.05f);
		assertEquals(-1f, block[0][2], 0.05f);
	}
}
