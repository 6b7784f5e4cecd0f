package org.welrano.decklight.audio.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/**
 * PCMConverter is registered as a Java Sound provider, so AudioSystem converts through it.
 */
public class PCMConverterTest {

	private static final AudioFormat S8 = new AudioFormat(8000, 8, 1, true, false);
	private static final AudioFormat U8 = new AudioFormat(8000, 8, 1, false, false);
	private static final AudioFormat S16LE = new AudioFormat(8000, 16, 1, true, false);
	private static final AudioFormat S16BE = new AudioFormat(8000, 16, 1, true, true);

	private static byte[] convert(AudioFormat to, AudioFormat from, byte... data) throws Exception {
		AudioInputStream source = new AudioInputStream(new ByteArrayInputStream(data), from,
				data.length / from.getFrameSize());
		AudioInputStream target = AudioSystem.getAudioInputStream(to, source);
		byte[] result = new byte[(int) target.getFrameLength() * to.getFrameSize()];
		new DataInputStream(target).readFully(result);
		return result;
	}

	@Test
	public void eightBitWidensToBothBytesBySignedness() throws Exception {
		assertArrayEquals(new byte[] { -128, -128, 0, 0, 127, 127 },
				convert(S16LE, S8, (byte) -128, (byte) 0, (byte) 127));
		assertArrayEquals(new byte[] { -128, -128, 0, 0, 127, 127 },
				convert(S16LE, U8, (byte) 0, (byte) 128, (byte) 255));
	}

	@Test
	public void sixteenBitKeepsTheHighByteOfItsByteOrder() throws Exception {
		byte[] samples = { 0x12, 0x34, (byte) 0xff, (byte) 0x80 };
		assertArrayEquals(new byte[] { 0x34, -128 }, convert(S8, S16LE, samples));
		assertArrayEquals(new byte[] { 0x12, -1 }, convert(S8, S16BE, samples));
	}

	@Test
	public void swapsTheByteOrder() throws Exception {
		assertArrayEquals(new byte[] { 0x34, 0x12, 0x78, 0x56 }, convert(S16BE, S16LE, (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78));
	}

	@Test
	public void leavesOtherFormatsToJavaSound() throws Exception {
		AudioFormat s24 = new AudioFormat(8000, 24, 2, true, false);
		AudioFormat s16 = new AudioFormat(8000, 16, 2, true, false);
		byte[] result = convert(s16, s24, (byte) 0x12, (byte) 0x56, (byte) 0x34, (byte) 0x34, (byte) 0x78, (byte) 0x56);
		assertEquals(0x3456, (result[1] << 8) | (result[0] & 0xff), 1);
		assertEquals(0x5678, (result[3] << 8) | (result[2] & 0xff), 1);
	}
}
