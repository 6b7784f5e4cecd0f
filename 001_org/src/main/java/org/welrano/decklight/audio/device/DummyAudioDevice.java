/*
 * No-op device used in no-device mode. Playback discards samples, recording leaves the array
 * untouched and setup accepts any settings. It reports 512 frames and two buffers, without
 * real-time scheduling.
 */
package org.welrano.decklight.audio.device;

public class DummyAudioDevice implements AudioDevice {

	public void playBuffer(float[] samples, int offset, int count)throws AudioException {
	}

	public int preferredFrameSize() {
		return 512;
	}

	public int preferredNumberOfBuffers() {
		return 2;
	}

	public boolean prefersRealTime() {
		return false;
	}

	public void recordBuffer(float[] samples, int offset, int count)throws AudioException {
	}

	public void setup(int recordDeviceNumber, int recordChannels,
			int playDeviceNumber, int playChannels, int rate, int frameSize,
			int nbBuffers) throws AudioException {
	}
}
