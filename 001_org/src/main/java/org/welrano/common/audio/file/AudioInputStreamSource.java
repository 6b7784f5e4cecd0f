package org.welrano.common.audio.file;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.welrano.common.audio.IMultiChannelAudioSource;

/**
 * Reads an audio stream as floats from -1 to 1, one array per channel. PCM of 8, 16, 24 or 32
 * bits is decoded directly; other encodings are converted to 16-bit PCM by Java Sound first.
 */
public class AudioInputStreamSource implements IMultiChannelAudioSource {

	private final AudioInputStream stream;
	private final AudioEncodingType encoding;
	private final int nbChannels;
	private byte[] bytes;
	private float[] samples;

	public AudioInputStreamSource(final AudioInputStream stream) {
		final AudioFormat format = stream.getFormat();
		final AudioEncodingType type = getEncodingType(format);
		if (type == null) {
			// Anything not read directly is converted to signed 16-bit little-endian PCM at the
			// same rate and channel count, matching ENC_16BIT_LE below. AudioSystem throws
			// IllegalArgumentException when it cannot do the conversion.
			final AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
			this.stream = AudioSystem.getAudioInputStream(pcm, stream);
			encoding = AudioEncodingType.ENC_16BIT_LE;
		} else {
			this.stream = stream;
			encoding = type;
		}
		// Taken from the original format. The conversion keeps the channel count, so the value
		// holds for both paths.
		nbChannels = format.getChannels();
	}

	/**
	 * @return the decoder for the format, or null when it is not PCM that AudioEncodingType reads
	 */
	private static AudioEncodingType getEncodingType(final AudioFormat format) {
		final boolean signed = format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED);
		if (!signed && !format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
			return null;
		}
		final int bits = format.getSampleSizeInBits();
		// Rejects frames padded beyond whole bytes per sample. For example, 24-bit stereo in
		// 8-byte frames fails, since (24+7)/8*2 = 6. Such streams go through the conversion
		// instead.
		if (format.getFrameSize() != ((bits + 7) / 8) * format.getChannels()) {
			return null;
		}
		if (bits == 8) {
			return signed ? AudioEncodingType.ENC_8BIT_S : AudioEncodingType.ENC_8BIT_U;
		}
		// Unsigned samples wider than 8 bits are converted too.
		if (!signed) {
			return null;
		}
		final boolean bigEndian = format.isBigEndian();
		switch (bits) {
		case 16:
			return bigEndian ? AudioEncodingType.ENC_16BIT_BE : AudioEncodingType.ENC_16BIT_LE;
		case 24:
			return bigEndian ? AudioEncodingType.ENC_24BIT_BE : AudioEncodingType.ENC_24BIT_LE;
		case 32:
			return bigEndian ? AudioEncodingType.ENC_32BIT_BE : AudioEncodingType.ENC_32BIT_LE;
		default:
			return null;
		}
	}

	@Override
	public int getNbChannels() {
		return nbChannels;
	}

	/**
	 * Fills target[channel] with as many frames as the arrays hold, or fewer at the end of the
	 * stream.
	 * 
	 * @return the frames read, 0 at the end of the stream
	 */
	@Override
	public int getSamples(final float[][] target) throws IOException {
		final int frameSize = encoding.getBytesPerSample() * nbChannels;
		final int nbFrames = target[0].length;
		// The buffers are reallocated only when target[0].length changes. Every target array must
		// hold at least that many frames.
		if ((bytes == null) || (bytes.length != nbFrames * frameSize)) {
			bytes = new byte[nbFrames * frameSize];
			samples = new float[nbFrames * nbChannels];
		}
		// Reads may return less than asked, so this repeats until the block is full or the stream
		// ends.
		int offset = 0;
		while (offset < bytes.length) {
			final int read = stream.read(bytes, offset, bytes.length - offset);
			if (read < 0) {
				break;
			}
			offset += read;
		}
		// A partial frame at the end is dropped. For example, 10 bytes of 4-byte frames (16-bit
		// stereo) give 2 frames.
		final int frames = offset / frameSize;
		encoding.decode(bytes, samples, frames * nbChannels);
		for (int chan = 0; chan < nbChannels; chan++) {
			final float[] data = target[chan];
			for (int i = 0; i < frames; i++) {
				data[i] = samples[i * nbChannels + chan];
			}
		}
		return frames;
	}

}
