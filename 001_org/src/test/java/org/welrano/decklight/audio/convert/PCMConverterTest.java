/*
 * Checks PCM conversions made both through AudioSystem and by calling PCMConverter directly. It
 * covers 8-bit widening, 16-bit narrowing, byte order swaps, signedness changes, stereo mixdown
 * and widening, skipping, and the formats the converter offers. stream wraps a byte array in an
 * AudioInputStream and read drains the result fully, so each expectation is the whole converted
 * byte sequence. All formats run at 8000 Hz; only sample size, channels, signedness and byte order
 * change.
 */
package org.welrano.decklight.audio.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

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
	private static final AudioFormat U8STEREO = new AudioFormat(8000, 8, 2, false, false);
	private static final AudioFormat S16STEREO = new AudioFormat(8000, 16, 2, true, false);

	private static AudioInputStream stream(AudioFormat format, byte... data) {
		// The frame count is data.length divided by the frame size, so trailing bytes short of a
		// whole frame are left out.
		return new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize());
	}

	private static byte[] read(AudioInputStream stream) throws Exception {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[64];
		// Reads 64-byte chunks until -1, so output of any length is collected.
		for (int n; (n = stream.read(buffer)) != -1;)
			result.write(buffer, 0, n);
		return result.toByteArray();
	}

	private static byte[] convert(AudioFormat to, AudioFormat from, byte... data) throws Exception {
		return read(AudioSystem.getAudioInputStream(to, stream(from, data)));
	}

	@Test
	public void eightBitWidensToBothBytesBySignedness() throws Exception {
		// A signed byte b becomes the 16-bit value with b in both bytes: -128 gives 0x8080, 0
		// gives 0x0000, 127 gives 0x7F7F.
		assertArrayEquals(new byte[] { -128, -128, 0, 0, 127, 127 },
				convert(S16LE, S8, (byte) -128, (byte) 0, (byte) 127));
		// Unsigned input is first shifted by 128 (0 to -128, 128 to 0, 255 to 127), then widened
		// the same way.
		assertArrayEquals(new byte[] { -128, -128, 0, 0, 127, 127 },
				convert(S16LE, U8, (byte) 0, (byte) 128, (byte) 255));
	}

	@Test
	public void sixteenBitKeepsTheHighByteOfItsByteOrder() throws Exception {
		byte[] samples = { 0x12, 0x34, (byte) 0xff, (byte) 0x80 };
		// Little-endian frames 0x3412 and 0x80FF keep their high bytes 0x34 and 0x80 (-128).
		assertArrayEquals(new byte[] { 0x34, -128 }, convert(S8, S16LE, samples));
		// Read big-endian, the same bytes form 0x1234 and 0xFF80, giving 0x12 and 0xFF (-1).
		assertArrayEquals(new byte[] { 0x12, -1 }, convert(S8, S16BE, samples));
	}

	@Test
	public void swapsTheByteOrder() throws Exception {
		// Each two-byte sample has its bytes exchanged: 0x12 0x34 becomes 0x34 0x12.
		assertArrayEquals(new byte[] { 0x34, 0x12, 0x78, 0x56 }, convert(S16BE, S16LE, (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78));
	}

	@Test
	public void leavesOtherFormatsToJavaSound() throws Exception {
		AudioFormat s24 = new AudioFormat(8000, 24, 2, true, false);
		AudioFormat s16 = new AudioFormat(8000, 16, 2, true, false);
		// Two 24-bit little-endian samples, one per channel: 0x345612 and 0x567834.
		byte[] result = convert(s16, s24, (byte) 0x12, (byte) 0x56, (byte) 0x34, (byte) 0x34, (byte) 0x78, (byte) 0x56);
		// Each 16-bit result is rebuilt little-endian and must equal the top 16 bits of its 24-bit
		// sample, within 1 to allow for rounding.
		assertEquals(0x3456, (result[1] << 8) | (result[0] & 0xff), 1);
		assertEquals(0x5678, (result[3] << 8) | (result[2] & 0xff), 1);
	}

	@Test
	public void unsignedEightBitBecomesSigned() throws Exception {
		assertArrayEquals(new byte[] { -128, 0, 127 }, convert(S8, U8, (byte) 0, (byte) 128, (byte) 255));
		// Asking only for PCM_SIGNED keeps the stereo layout and subtracts 128 from each byte, so
		// 1 becomes -127.
		AudioInputStream signed = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
				stream(U8STEREO, (byte) 0, (byte) 128, (byte) 255, (byte) 1));
		assertEquals(AudioFormat.Encoding.PCM_SIGNED, signed.getFormat().getEncoding());
		assertArrayEquals(new byte[] { -128, 0, 127, -127 }, read(signed));
	}

	@Test
	public void unsignedStereoIsMixedOrWidenedAsTheTargetAsks() throws Exception {
		PCMConverter converter = new PCMConverter();
		byte[] frames = { 0, (byte) 128, (byte) 255, (byte) 255 };
		// Mixdown averages the widened channels: -128 widens to -32640 and 0 stays 0, giving
		// -16320 = 0xC040, written as 64, -64; two 255s give 0x7F7F.
		assertArrayEquals(new byte[] { 64, -64, 127, 127 }, read(converter.getAudioInputStream(S16LE, stream(U8STEREO, frames))));
		assertArrayEquals(new byte[] { -128, -128, 0, 0, 127, 127, 127, 127 },
				read(converter.getAudioInputStream(S16STEREO, stream(U8STEREO, frames))));
		// To 8-bit mono the signed bytes are averaged: (-128 + 0) / 2 = -64, and 127 stays 127.
		assertArrayEquals(new byte[] { -64, 127 }, read(converter.getAudioInputStream(S8, stream(U8STEREO, frames))));
	}

	@Test
	public void everyAdvertisedTargetIsConverted() throws Exception {
		PCMConverter converter = new PCMConverter();
		// Every format offered for a 16-bit stereo source must pass isConversionSupported and
		// yield a stream whose format matches it.
		for (AudioFormat target : converter.getTargetFormats(AudioFormat.Encoding.PCM_SIGNED, S16STEREO)) {
			assertTrue(target.toString(), converter.isConversionSupported(target, S16STEREO));
			assertTrue(target.toString(), converter.getAudioInputStream(target, stream(S16STEREO, new byte[4])).getFormat().matches(target));
		}
		// A 24-bit source gets no offered targets, so such input is left to other providers.
		assertEquals(0, converter.getTargetFormats(AudioFormat.Encoding.PCM_SIGNED, new AudioFormat(8000, 24, 2, true, false)).length);
		// Signed to unsigned adds 128: 0 to 128, 127 to 255 and -128 to 0, shown as the signed
		// bytes -128, -1, 0.
		assertArrayEquals(new byte[] { -128, -1, 0 },
				read(AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_UNSIGNED, stream(S8, (byte) 0, (byte) 127, (byte) -128))));
	}

	@Test(timeout = 10000)
	public void mixesDownAnOddNumberOfStereoFrames() throws Exception {
		// Three stereo frames, an odd count, mix to the mean of each pair: (1+3)/2 = 2, (5+7)/2 =
		// 6, (9+11)/2 = 10; the timeout fails the test if reading never ends.
		assertArrayEquals(new byte[] { 2, 0, 6, 0, 10, 0 }, convert(S16LE, S16STEREO, new byte[] { 1, 0, 3, 0, 5, 0, 7, 0, 9, 0, 11, 0 }));
		assertArrayEquals(new byte[] { 0, 2, 0, 6, 0, 10 },
				convert(S16BE, new AudioFormat(8000, 16, 2, true, true), new byte[] { 0, 1, 0, 3, 0, 5, 0, 7, 0, 9, 0, 11 }));
	}

	@Test
	public void skipsWholeOutputFrames() throws Exception {
		AudioInputStream stereo = AudioSystem.getAudioInputStream(S16STEREO, stream(S16LE, new byte[] { 1, 0, 2, 0 }));
		// Widening 16-bit mono to stereo doubles the frame size, so skipping 4 output bytes drops
		// exactly the first frame, the 1 copied to both channels.
		assertEquals(4, stereo.skip(4));
		assertArrayEquals(new byte[] { 2, 0, 2, 0 }, read(stereo));
		AudioInputStream wide = AudioSystem.getAudioInputStream(S16LE, stream(S8, new byte[] { 1, 2 }));
		// Each 8-bit sample widens to two bytes, so skipping 2 drops the first sample whole.
		assertEquals(2, wide.skip(2));
		assertArrayEquals(new byte[] { 2, 2 }, read(wide));
	}
}
