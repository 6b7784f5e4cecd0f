/*
 * Process-wide single access point to one audio device shared by capture and playback.
 * requestPlayBack and requestCapture only store channel counts and check that frame count, buffer
 * count and rate agree with what the other direction set. The device is configured lazily by the
 * first record, play or setPaused call after a request. Once both sides are released, the device
 * is shut by a setup call with all zeros and dropped. The two-dimensional record and play convert
 * between per-channel arrays and the interleaved layout the device uses.
 */
package org.welrano.common.audio.device;

import org.welrano.common.log.Debug;

public class AudioIO {

	private int playDeviceNum = 0;
	private int nbPlayChans = 0;
	private int recordDeviceNum = 0;
	private int nbRecordChans = 0;
	private int rate = 0;
	private int nbFrames = 0;
	private int nbBuffers = 0;

	private IAudioDevice device = null;
	/**
	 * Cleared by every getDevice call, so the next I/O call re-runs setup with the current
	 * combined configuration.
	 */
	private boolean isInitialized = false;

	/**
	 * Interleaved staging buffer for the two-dimensional record and play, allocated by setup.
	 */
	private float[] buffer = null;

	/**
	 * Created on first use by instance(); only that method is synchronized.
	 */
	private static AudioIO instance = null;

	private AudioIO() {
	}

	public static synchronized AudioIO instance() {
		if (instance == null) {
			instance = new AudioIO();
		}
		return instance;
	}

	/**
	 * Returns the audio device, creating it if needed, and marks it as not initialized.
	 * {@link IAudioDevice#setup(int, int, int, int, int, int, int) device.setup(...)}
	 * is not called here.
	 * 
	 * @return the device
	 */
	private IAudioDevice getDevice() {
		if (device == null) {
			device = new JavaSoundDevice();
		}
		// Clearing the flag here makes any request that touched the device force a fresh setup
		// before the next transfer.
		isInitialized = false;
		return device;
	}

	private IAudioDevice getCurrentDevice() {
		if (device != null) {
			return device;
		}
		return getDevice();
	}

	public int preferredFrameSize() {
		return this.getCurrentDevice().preferredFrameSize();
	}

	public int preferredNumberOfBuffers() {
		return this.getCurrentDevice().preferredNumberOfBuffers();
	}

	/**
	 * Closes the device if neither record nor playback are open anymore.
	 */
	private void flush() {
		// The device stays open while either direction still has channels.
		if ((nbPlayChans != 0) || (nbRecordChans != 0)) {
			return;
		}
		nbFrames = 0;
		nbBuffers = 0;
		rate = 0;
		if (device != null) {
			try {
				// All-zero arguments close any open lines without opening new ones.
				device.setup(0, 0, 0, 0, 0, 0, 0);
			} catch (final AudioException ex) {
				ex.printStackTrace();
				Debug.error("Failed to close audio device: {0}", ex.getMessage());
			}
			// Undoes the priority raised in setup, but only for the thread that calls flush.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			device = null;
			System.gc();
		}
	}

	/**
	 * Are we recording already
	 */
	public boolean isRecording() {
		if (nbRecordChans > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Are we playing back already
	 */
	public boolean isPlaying() {
		if (nbPlayChans > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param nbFrames
	 *            Negative means use device's default
	 * @param nbBuffers
	 *            Negative means use device's default
	 */
	public void requestPlayBack(final int deviceNum, final int nbChans, final int rate, int nbFrames, int nbBuffers)
			throws AudioException {
		// A second request while playback is active is ignored, and its parameters are not
		// applied.
		if (nbPlayChans > 0) {
			return;
		}
		if (nbFrames < 0) {
			nbFrames = this.getDevice().preferredFrameSize();
		}
		if (nbBuffers < 0) {
			nbBuffers = this.getDevice().preferredNumberOfBuffers();
		}
		// All checks run before any field changes, so a rejected request leaves the state as it
		// was. For example, capture at 44100 followed by playback at 48000 throws "Capture rate
		// 44100 != Playback rate 48000".
		if ((this.nbFrames != 0) && (this.nbFrames != nbFrames)) {
			throw new AudioException("Capture buffer size {0} != Playback buffer size {1}", this.nbFrames, nbFrames);
		}
		if ((this.nbBuffers != 0) && (this.nbBuffers != nbBuffers)) {
			throw new AudioException("Capture buffers {0} != Playback buffers {1}", this.nbBuffers, nbBuffers);
		}
		if ((this.rate != 0) && (this.rate != rate)) {
			throw new AudioException("Capture rate {0} != Playback rate {1}", this.rate, rate);
		}
		playDeviceNum = deviceNum;
		nbPlayChans = nbChans;
		// A zero nbFrames is stored as is and is then treated as unset by later checks.
		this.nbFrames = nbFrames;
		this.nbBuffers = nbBuffers;
		this.rate = rate;
		Debug.debug("Request playback {0} {1} {2} {3}", deviceNum, nbChans, rate, nbFrames);
		// Calling getDevice marks the device uninitialized, so the next I/O call sets up both
		// directions together.
		if (this.getDevice() == null) {
			throw new AudioException("Cannot open audio playback {0} {1} {2}", nbChans, rate, nbFrames);
		}
	}

	/**
	 * 
	 * @param nbFrames
	 *            Negative means use device's default
	 * @param nbBuffers
	 *            Negative means use device's default
	 */
	public void requestCapture(final int deviceNum, final int nbChans, final int rate, int nbFrames, int nbBuffers)
			throws AudioException {
		if (nbRecordChans > 0) {
			return;
		}
		if (nbFrames < 0) {
			nbFrames = this.getDevice().preferredFrameSize();
		}
		if (nbBuffers < 0) {
			nbBuffers = this.getDevice().preferredNumberOfBuffers();
		}
		if ((this.nbFrames != 0) && (this.nbFrames != nbFrames)) {
			// The placeholders are swapped relative to requestPlayBack, so the stored value prints
			// in the Playback slot and the new request in the Capture slot.
			throw new AudioException("Capture buffer size {1} != Playback buffer size {0}", this.nbFrames, nbFrames);
		}
		if ((this.nbBuffers != 0) && (this.nbBuffers != nbBuffers)) {
			throw new AudioException("Capture buffers {1} != Playback buffers {0}", this.nbBuffers, nbBuffers);
		}
		if ((this.rate != 0) && (this.rate != rate)) {
			throw new AudioException("Capture rate {1} != Playback rate {0}", this.rate, rate);
		}
		recordDeviceNum = deviceNum;
		nbRecordChans = nbChans;
		this.nbFrames = nbFrames;
		this.nbBuffers = nbBuffers;
		this.rate = rate;
		Debug.debug("Request capture {0} {1} {2} {3}", deviceNum, nbChans, rate, nbFrames);
		if (this.getDevice() == null) {
			throw new AudioException("Cannot open audio capture {0} {1} {2}", nbChans, rate, nbFrames);
		}
	}

	/**
	 * Setup the device.
	 * Only call if {@link #isInitialized} is not true.
	 * 
	 * @throws AudioException
	 */
	private void setup() throws AudioException {
		if ((nbRecordChans != 0) || (nbPlayChans != 0)) {
			// Raises the priority of the calling thread, which is the one doing the first
			// transfer.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		}
		device.setup(recordDeviceNum, nbRecordChans, playDeviceNum, nbPlayChans, rate, nbFrames, nbBuffers);
		// Sized for the wider direction. For example, 4096 frames with 2 playback channels and 1
		// record channel gives 8192 floats.
		buffer = new float[nbFrames * Math.max(nbPlayChans, nbRecordChans)];
		isInitialized = true;
	}

	public boolean record(final float[] samples, final int offset, final int count) throws AudioException {
		if (!isInitialized) {
			setup();
		}
		// Passes straight through, so count must match what the device expects per block: frames
		// times record channels for JavaSoundDevice.
		return device.recordBuffer(samples, offset, count);
	}

	public boolean record(final float[][] target) throws AudioException {
		if (!isInitialized) {
			setup();
		}
		final boolean result = device.recordBuffer(buffer, 0, nbFrames * nbRecordChans);
		for (int chan = 0; chan < nbRecordChans; chan++) {
			for (int i = 0; i < nbFrames; i++) {
				// De-interleaves the block. With 2 channels, frame 3 of channel 1 comes from
				// buffer[7].
				target[chan][i] = buffer[i * nbRecordChans + chan];
			}
		}
		return result;
	}

	public boolean play(final float[] samples, final int offset, final int count) throws AudioException {
		if (!isInitialized) {
			setup();
		}
		return device.playBuffer(samples, offset, count);
	}

	public boolean play(final float[][] samples) throws AudioException {
		if (!isInitialized) {
			setup();
		}
		for (int chan = 0; chan < nbPlayChans; chan++) {
			for (int i = 0; i < nbFrames; i++) {
				// Interleaves one block of nbFrames frames per channel before handing it to the
				// device as a single transfer.
				buffer[i * nbPlayChans + chan] = samples[chan][i];
			}
		}
		return device.playBuffer(buffer, 0, nbFrames * nbPlayChans);
	}

	public boolean setPaused(final boolean paused) throws AudioException {
		if (!isInitialized) {
			setup();
		}
		return device.setPaused(paused);
	}

	public int getPlayBufferSize() {
		// -1 means no playback was requested, and 0 means the device has not been set up yet.
		if (nbPlayChans <= 0) {
			return -1;
		}
		if (!isInitialized) {
			return 0;
		}
		// The device counts samples over all channels, so dividing gives frames. For example, 8192
		// queued samples with 2 channels gives 4096.
		return device.getPlayBufferSize() / nbPlayChans;
	}

	public int getRecordBufferSize() {
		if (nbRecordChans <= 0) {
			return -1;
		}
		if (!isInitialized) {
			return 0;
		}
		return device.getRecordBufferSize() / nbRecordChans;
	}

	public void drain() {
		// JavaSoundDevice drains only a running playback line and blocks until its queued data has
		// played.
		device.drain();
	}

	/**
	 * Closes the device if neither record nor playback are open anymore
	 */
	public void releasePlayBack() {
		playDeviceNum = 0;
		// Frame count, buffer count and rate stay fixed until both sides are released and flush
		// resets them.
		nbPlayChans = 0;
		flush();
	}

	/**
	 * Closes the device if neither record nor playback are open anymore
	 */
	public void releaseCapture() {
		recordDeviceNum = 0;
		nbRecordChans = 0;
		flush();
	}
}
