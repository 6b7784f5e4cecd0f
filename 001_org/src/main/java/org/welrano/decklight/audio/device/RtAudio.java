package org.welrano.decklight.audio.device;

/**
 * Java side of the RtAudio binding in the native Pyrotechnix library. The library is a resource
 * beside this class (see Threading and RtAudioDevice, which load it); until it is loaded every
 * method throws UnsatisfiedLinkError.
 */
public class RtAudio {

	/**
	 * Creates the native RtAudio instance.
	 */
	static native void initialize();

	/**
	 * Opens and starts a duplex stream; zero channels disable a direction.
	 */
	static native void openStream(int recordDeviceNumber, int recordChannels, int playDeviceNumber,
			int playChannels, int rate, int frameSize, int nbBuffers) throws AudioException;

	/**
	 * RtAudioDevice.setup calls this before every open. It is the only call when both channel
	 * counts are zero.
	 */
	static native void closeStream();

	/**
	 * Blocking write of interleaved samples.
	 */
	static native void write(float[] samples, int offset, int count) throws AudioException;

	/**
	 * Blocking read of interleaved samples.
	 */
	static native void read(float[] samples, int offset, int count) throws AudioException;
}
