package org.welrano.common.audio.device;

/**
 * An audio backend used by AudioIO. Samples are interleaved floats in -1..1; a setup with all
 * zeros closes the device. The boolean results of the transfers are false on an over- or underrun.
 */
public interface IAudioDevice {

	/**
	 * offset and count index the flat array of interleaved samples, so one count spans all
	 * channels. A false result reports an over- or underrun.
	 */
	void setup(int recordDeviceNum, int nbRecordChans, int playDeviceNum, int nbPlayChans, int rate,
			int nbFrames, int nbBuffers) throws AudioException;

	boolean recordBuffer(float[] samples, int offset, int count);

	boolean playBuffer(float[] samples, int offset, int count);

	boolean setPaused(boolean value);

	/**
	 * @return the samples queued for playback, -1 without playback
	 */
	int getPlayBufferSize();

	/**
	 * @return the recorded samples waiting to be read, -1 without capture
	 */
	int getRecordBufferSize();

	void drain();

	boolean prefersRealTime();

	int preferredFrameSize();

	int preferredNumberOfBuffers();
}
