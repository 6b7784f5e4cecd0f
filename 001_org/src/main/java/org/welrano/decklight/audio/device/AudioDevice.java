package org.welrano.decklight.audio.device;

/**
 * Contract for the platform audio backends chosen by AudioIO. Calling setup with all zero channels
 * is how AudioIO closes a device, so implementations must treat that as a release rather than an
 * error. Sample buffers are floats, and JavaSoundDevice maps them to 16-bit values with 1.0 as
 * full scale.
 */
interface AudioDevice {
	
	/**
	 * Sets up the audio I/O object. This function will throw an audio exception on any error condition.
	 * @param recordDeviceNumber Record device number. 0 is the default record device.
	 * @param recordChannels Number of record channels. Recording will be disabled if this is 0.
	 * @param playDeviceNumber Playback device number. 0 is the default playback device.
	 * @param playChannels Number of playback channels. Playback will be disabled if this is 0.
	 * @param rate Sample rate in Hz.
	 * @param frameSize Device (in/out) buffer size in sample frames.
	 * @param nbBuffers Number of internal buffers used by device.
	 * @throws AudioException if the device cannot be set up
	 */
	void setup(int recordDeviceNumber, int recordChannels, int playDeviceNumber, int playChannels,
			int rate, int frameSize, int nbBuffers) throws AudioException;
	
	/**
	 * Blocking call to write an audio buffer to the audio device. The buffer should be interleaved by channel :<br>
	 * [s1c1] [s1c2] [s2c1] [s2c2] [s3c1] [s3c2] ...<br>
	 * The first parameter is an one-dimensional array with interleaved sample data.
	 * 
	 * @param samples An array with interleaved audio sample data.
	 * @param offset Float offset into the sample array.
	 * @param count Number of floats to write.
	 */
	void playBuffer(float[] samples, int offset, int count) throws AudioException;

	/**
	 * Blocking call to read an audio buffer from the audio device. The buffer will be interleaved by channel :<br>
	 * [s1c1] [s1c2] [s2c1] [s2c2] [s3c1] [s3c2] ...<br>
	 * The first parameter is an one-dimensional array with interleaved sample data.
	 *
	 * @param samples An array to be filled with interleaved sample data.
	 * @param offset Float offset into the sample array.
	 * @param count Number of floats to read.
	 */
	void recordBuffer(float[] samples, int offset, int count) throws AudioException;
	
	/**
	 * Returns true if the audio device can utilise real-time scheduling
	 */
	boolean prefersRealTime();
	
	/**
	 * Get the number of samples the device will read / write from / to the sound card each buffer.
	 * The more samples the platform currently uses the higher the latency.
	 */
	int preferredFrameSize();
	
	/**
	 * Returns the preferred number of audio buffers this device will read / write from / to the sound card.
	 * The more buffers the platform currently uses the higher the latency.
	 */
	int preferredNumberOfBuffers();
}
