/*
 * Java Sound backend for AudioIO. setup opens 16-bit signed little-endian PCM output and/or input
 * lines at the requested rate. recordBuffer and playBuffer convert one block of interleaved floats
 * to or from bytes through a single byte buffer shared by both directions. Calling setup again
 * first closes any open lines, and setup with zero channels on both sides leaves everything
 * closed. Lines start on their first transfer, and each transfer returns false when the line's
 * buffer is found entirely full (recording) or entirely empty (playback).
 */
package org.welrano.common.audio.device;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class JavaSoundDevice implements IAudioDevice {

	/**
	 * Matched case-insensitively as a name prefix against installed mixers when the default output
	 * line is unavailable.
	 */
	private static final String FALLBACK_COMPATIBLE_PLAYLINE_NAME = "Java Sound Audio Engine";

	private SourceDataLine playLine;
	private TargetDataLine recordLine;

	/**
	 * Block sizes in samples (frames times channels), not bytes.
	 */
	private int recordFrameSize;
	private int playFrameSize;

	private byte[] buffer;

	@Override
	public void setup(final int recordDeviceNum, final int nbRecordChans, final int playDeviceNum, final int nbPlayChans,
			final int rate, final int nbFrames, final int nbBuffers) throws AudioException {
		if (playLine != null) {
			playLine.close();
			playLine = null;
		}
		if (recordLine != null) {
			recordLine.close();
			recordLine = null;
		}
		// Only device number 0 is accepted; lines always come from the AudioSystem default or the
		// fallback mixer.
		if (recordDeviceNum != 0) {
			throw new AudioException("Record device not supported: {0}", recordDeviceNum);
		}
		if (playDeviceNum != 0) {
			throw new AudioException("Playback device not supported: {0}", playDeviceNum);
		}
		recordFrameSize = nbFrames * nbRecordChans;
		playFrameSize = nbFrames * nbPlayChans;
		buffer = null;
		// This is the path flush uses: the old lines are already closed and nothing new is opened.
		if ((nbRecordChans == 0) && (nbPlayChans == 0)) {
			return;
		}
		// For example, the defaults 4096 frames times 2 buffers give 8192 and pass, while 256
		// times 2 gives 512 and throws an exception with no message.
		if ((nbFrames * nbBuffers) < 1024) {
			throw new AudioException();
		}
		/* buffer size in bytes, at least 2048 */
		final int nbChans = (nbPlayChans > nbRecordChans) ? nbPlayChans : nbRecordChans;
		// For example, 4096 frames, 2 buffers and 2 channels give 32768 bytes. Both lines get this
		// size, based on the wider channel count.
		int bufferSize = nbFrames * nbBuffers * nbChans * 2; /* 2 byte samples */
		if (bufferSize < 2048) {
			bufferSize = 2048;
		}
		if (nbPlayChans > 0) {
			// The AudioFormat arguments are: rate, 16 bits, channels, signed, little-endian.
			final AudioFormat format = new AudioFormat(rate, 16, nbPlayChans, true, false);
			final DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
			try {
				playLine = (SourceDataLine) AudioSystem.getLine(info);
				playLine.open(format, bufferSize);
				System.out.println("Playing using " + playLine.getClass());
			} catch (final LineUnavailableException ex) {
				// Only playback has a fallback mixer; a record line that is unavailable throws at
				// once.
				final Mixer.Info fallback = getFallBackCompatibleMixer();
				if (fallback == null) {
					throw new AudioException(ex);
				}
				try {
					playLine = AudioSystem.getSourceDataLine(format, fallback);
					playLine.open(format, bufferSize);
					System.out.println("Playing using " + playLine.getClass());
				} catch (final LineUnavailableException ex2) {
					throw new AudioException(ex2);
				}
			}
		}
		if (nbRecordChans > 0) {
			try {

				final AudioFormat format = new AudioFormat(rate, 16, nbRecordChans, true, false);
				final DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
				recordLine = (TargetDataLine) AudioSystem.getLine(info);

				recordLine.open(format, bufferSize);
				System.out.println("Recording using " + recordLine.getClass());
			} catch (final LineUnavailableException ex) {
				throw new AudioException(ex);
			}
		}
		if (playFrameSize > recordFrameSize) {
			// One byte buffer serves both directions, so it is sized for the larger block.
			buffer = new byte[playFrameSize * 2]; /* 2 bytes per sample */
		} else {
			buffer = new byte[recordFrameSize * 2];
		}
	}

	private Mixer.Info getFallBackCompatibleMixer() {
		for (final Mixer.Info mixer : AudioSystem.getMixerInfo()) {
			if (mixer.getName().toLowerCase().startsWith(FALLBACK_COMPATIBLE_PLAYLINE_NAME.toLowerCase())) {
				return mixer;
			}
		}
		return null;
	}

	@Override
	public boolean recordBuffer(final float[] samples, final int offset, final int count) {
		// The assert is checked only with assertions enabled; the read below always fetches
		// recordFrameSize samples whatever count is.
		assert count == recordFrameSize;
		if (!recordLine.isRunning()) {
			recordLine.start();
		}
		// TargetDataLine.read blocks until the requested bytes are available.
		recordLine.read(buffer, 0, recordFrameSize * 2); /* 2 bytes per sample */
		// A completely full input buffer means incoming data may have been lost, so the block is
		// reported as false.
		boolean xrun = (recordLine.available() == recordLine.getBufferSize());

		int j = 0;
		for (int i = offset; i < offset + count; i++) {
			// The low byte is masked to unsigned and the high byte keeps its sign. For example,
			// bytes 0xFF,0x7F give 32767, which is 1.0, and 0x00,0x80 give -32768, slightly below
			// -1.
			final int value = (buffer[j + 0] & 0xff) + (buffer[j + 1] << 8);
			j += 2;
			samples[i] = value / 32767.f;
		}
		return !xrun;
	}

	@Override
	public boolean playBuffer(final float[] samples, final int offset, final int count) {
		assert count == playFrameSize;
		if (!playLine.isRunning())
			playLine.start();
		int j = 0;
		int value;
		for (int i = offset; i < offset + count; i++) {
			final float sample = samples[i];
			// Clamps to the 16-bit range; inside it, values are truncated toward zero, so 0.5
			// becomes 16383.
			if (sample < -1) {
				value = -32768;
			} else if (sample >= 1) {
				value = 32767;
			} else {
				value = (int) (sample * 32767f);
			}
			buffer[j++] = (byte) (value & 0xff);
			// Little-endian order. After >>> 8 the cast keeps bits 8 to 15, so -16383 (0xC001) is
			// written as 0x01 then 0xC0.
			buffer[j++] = (byte) (value >>> 8);
		}
		final int amount = playFrameSize * 2; /* 2 bytes per sample */
		// SourceDataLine.write blocks until all bytes are queued.
		playLine.write(buffer, 0, amount);
		// An output buffer found empty right after writing means playback ran dry.
		final boolean xrun = (playLine.available() == playLine.getBufferSize());
		return !xrun;
	}

	@Override
	public boolean setPaused(final boolean value) {
		if (playLine != null) {
			if (value && playLine.isRunning()) {
				playLine.stop();
			} else if (!value && !playLine.isRunning()) {
				playLine.start();
			}
		}
		if (recordLine != null) {
			if (value && recordLine.isRunning()) {
				recordLine.stop();
			} else if (!value && !recordLine.isRunning()) {
				recordLine.start();
			}
		}
		// Always reports success, even when neither line is open.
		return true;
	}

	@Override
	public int getPlayBufferSize() {
		if (playLine != null) {
			// The bytes still queued are halved to give samples across all channels; AudioIO then
			// divides by the channel count.
			return (playLine.getBufferSize() - playLine.available()) / 2; /* 2 bytes per sample */
		}
		return -1;
	}

	@Override
	public int getRecordBufferSize() {
		if (recordLine != null) {
			// Samples already captured and waiting to be read.
			return recordLine.available() / 2; /* 2 bytes per sample */
		}
		return -1;
	}

	@Override
	public void drain() {
		if ((playLine != null) && playLine.isRunning()) {
			playLine.drain();
		}
	}

	@Override
	public boolean prefersRealTime() {
		return false;
	}

	@Override
	public int preferredFrameSize() {
		// Together with 2 buffers, this gives 8192 frames, above the 1024 minimum that setup
		// enforces.
		return 4096;
	}

	@Override
	public int preferredNumberOfBuffers() {
		return 2;
	}

}
