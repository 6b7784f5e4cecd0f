package org.welrano.decklight.audio.device;

import java.io.IOException;

import org.welrano.utils.LibraryLoader;

/**
 * Low-latency audio device through RtAudio in the native Pyrotechnix library. Without the
 * library the constructor throws UnsatisfiedLinkError, and AudioIO falls back to JavaSound.
 */
public class RtAudioDevice implements AudioDevice {

	public RtAudioDevice() {
		try {
			LibraryLoader.loadLibrary(RtAudio.class, "Pyrotechnix");
		} catch (IOException ex) {
			// Load failures surface as UnsatisfiedLinkError with the IOException as cause, the
			// same error type as a missing native method.
			UnsatisfiedLinkError err = new UnsatisfiedLinkError("Cannot load Pyrotechnix: "+ex.getMessage());
			err.initCause(ex);
			throw err;
		}
		// The loader does not retry a failed library, so a native call tells whether it is linked.
		RtAudio.initialize();
	}

	/**
	 * Closes the open stream first, so a call with zero channels acts as a close.
	 */
	public void setup(int recordDeviceNumber, int recordChannels, int playDeviceNumber, int playChannels,
			int rate, int frameSize, int nbBuffers) throws AudioException {
		RtAudio.closeStream();
		// Only when both counts are zero. A single zero disables just that direction of the opened
		// stream.
		if (recordChannels==0 && playChannels==0) return;
		RtAudio.openStream(recordDeviceNumber, recordChannels, playDeviceNumber, playChannels, rate, frameSize, nbBuffers);
	}

	public void playBuffer(float[] samples, int offset, int count) throws AudioException {
		RtAudio.write(samples, offset, count);
	}

	public void recordBuffer(float[] samples, int offset, int count) throws AudioException {
		RtAudio.read(samples, offset, count);
	}

	public boolean prefersRealTime() {
		return true;
	}

	public int preferredFrameSize() {
		return 512;
	}

	public int preferredNumberOfBuffers() {
		return 2;
	}
}
