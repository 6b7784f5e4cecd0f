/*
 * Singleton facade that picks one audio backend and shares it between playback and capture.
 * requestPlayBack and requestCapture record channel counts and common rate, frame and buffer
 * settings, then choose a device. The device is opened lazily: the first play or record call runs
 * setup, which also raises thread priority. releasePlayBack and releaseCapture clear their side;
 * once both are zero, flush closes the device and restores priority. System properties read at
 * construction steer the choice: Realtime=false, JavaSound=true and NoAudioIO=true.
 */
package org.welrano.decklight.audio.device;

import org.welrano.utils.Log;
import org.welrano.utils.Severity;

public class AudioIO  {
	private int playDeviceNum = 0;
	private int nbPlayChans = 0;
	
	private int recordDeviceNum = 0;
	private int nbRecordChans = 0;
	
	private int rate = 0;
	private int nbFrames = 0;
	private int nbBuffers = 0;
	
	private AudioDevice device = null;
	private boolean isInitialized = false;
	/**
	 * Real-time scheduling is on unless the Realtime property is "false"; even then it applies
	 * only to devices whose prefersRealTime returns true.
	 */
	private boolean isRealtimeEnabled = true;
	private boolean isJavaSoundForced = false;
	private boolean isNoDeviceMode = false;
	private boolean autoFallbackMode = false;
	/**
	 * Interleaving scratch used only by play(float[][]); setup sizes it from the current settings.
	 */
	private float[] buffer = null;
	private static AudioIO instance = null;
	
	/**
	 * Construct a new AudioIO facade from its audio io properties
	 * defined as system properties.
	 */	
	private AudioIO() {
		String rt = System.getProperty("Realtime");
		if (rt!=null && rt.equalsIgnoreCase("false")) isRealtimeEnabled = false;

		String js = System.getProperty("JavaSound");
		if (js!=null && js.equalsIgnoreCase("true")) isJavaSoundForced = true;
		
		String nio = System.getProperty("NoAudioIO");
		if (nio!=null && nio.equalsIgnoreCase("true")) isNoDeviceMode = true;
	}	
	
	/**
	 * Creates the single instance on first call; the method is synchronized so concurrent first
	 * callers get the same object.
	 */
	public static synchronized AudioIO instance() {
		if (instance==null) instance = new AudioIO();
		return instance;
	}
	
	public void setAutoFallbackMode(boolean value) {
		autoFallbackMode = value;
	}
	
	/**
	 * Keeps an existing device, or tries the native RtAudioDevice unless JavaSound is forced or
	 * no-device mode is set. A missing native library logs a warning, while a missing class falls
	 * through silently. If still no device, no-device mode gets DummyAudioDevice and every other
	 * case gets JavaSoundDevice.
	 */
	private AudioDevice getDevice() {
		// Open pyrotechnix if possible
		if (!isJavaSoundForced && !isNoDeviceMode) {
			try {
				if (device==null) device = new RtAudioDevice();
			} catch (UnsatisfiedLinkError err) {
				Log.warning("Cannot open the native low-latency audio I/O library (Pyrotechnix). Using JavaSound instead.");
				if (Log.getLoggedMinSeverity().equals(Severity.Debug)) err.printStackTrace();
			} catch (NoClassDefFoundError e) {
				// Fallback to next device
			}
		}
			
		if (device==null) {
			if (isNoDeviceMode) device = new DummyAudioDevice(); 
			else device = new JavaSoundDevice();
		}
		
		// Clearing the flag makes the next play or record call run setup with the settings just
		// stored.
		isInitialized = false;
		return device;
	}
	
	/**
	 * Used by the preferred-size queries so that asking for defaults does not reset isInitialized
	 * on an open device.
	 */
	private AudioDevice getCurrentDevice() {
		if (device!=null) return device;
		return getDevice();
	}
	
	public int preferredFrameSize() {
		return getCurrentDevice().preferredFrameSize();
	}
	
	public int preferredNumberOfBuffers() {
		return getCurrentDevice().preferredNumberOfBuffers();
	}

	
	/**
	 * Acts only when both playback and capture are released. Calling setup with all zeros makes
	 * the device close its lines. Priority is then lowered to match what setup raised, and the
	 * device is dropped so the next request chooses afresh.
	 */
	private void flush() {
		if (nbPlayChans==0 && nbRecordChans==0) {
			nbFrames=0;
			nbBuffers=0;
			rate=0;
							
			if (device!=null) {
				try {
					device.setup(0, 0, 0, 0, 0, 0, 0);
				} catch (AudioException ex) {
					ex.printStackTrace();
					Log.error("Failed to close audio device: {0}",ex.getMessage());
				}
				if (isRealtimeEnabled && device.prefersRealTime()) {
					int res = Threading.leaveRealtime();
					if (res==Threading.RES_OK) Log.info("Leaving realtime priority");
					else Log.warning("Failed to leave realtime priority");
				} else  Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				
				device=null;				
				System.gc();			
			}
		}
	}
	
	public boolean isRecording() {
		if (nbRecordChans>0) return true;
		else return false;
	}
	
	public boolean isPlaying() {
		if (nbPlayChans>0) return true;
		else return false;
	}
	
	/**
	 * The first request fixes frames, buffers and rate for both sides. For example, capture at 512
	 * frames followed by playback at 1024 throws. The fields return to 0 only when flush runs
	 * after both sides are released.
	 */
	public void requestPlayBack(int deviceNum, int nbChans, int rate, int nbFrames, int nbBuffers) throws AudioException {
		// Additional playback requests are ignored while playback is active
		if (this.nbPlayChans>0) return;
		if (this.nbFrames!=0 && this.nbFrames!=nbFrames) throw new AudioException("Capture buffer size {0} != Playback buffer size {1}", this.nbFrames, nbFrames);
		if (this.nbBuffers!=0 && this.nbBuffers!=nbBuffers) throw new AudioException("Capture buffers {0} != Playback buffers {1}", this.nbBuffers, nbBuffers);
		if (this.rate!=0 && this.rate!=rate) throw new AudioException("Capture rate {0} != Playback rate {1}", this.rate, rate);
		this.playDeviceNum = deviceNum;
		this.nbPlayChans = nbChans;		
		this.nbFrames = nbFrames;
		this.nbBuffers = nbBuffers;
		this.rate = rate;	

		Log.debug("Request playback {0} {1} {2} {3}",deviceNum, nbChans, rate, nbFrames);
		
		if (getDevice()==null) throw new AudioException("Cannot open audio playback {0} {1} {2}",nbChans, rate, nbFrames);		
	}
	
	public void requestCapture(int deviceNum, int nbChans, int rate, int nbFrames, int nbBuffers) throws AudioException {
		// Additional capture requests are ignored while capture is active
		if (this.nbRecordChans>0) return;
		else if (this.nbFrames!=0 && this.nbFrames!=nbFrames) throw new AudioException("Capture buffer size {1} != Playback buffer size {0}", this.nbFrames, nbFrames);
		else if (this.nbBuffers!=0 && this.nbBuffers!=nbBuffers) throw new AudioException("Capture buffers {1} != Playback buffers {0}", this.nbBuffers, nbBuffers);
		else if (this.rate!=0 && this.rate!=rate) throw new AudioException("Capture rate {1} != Playback rate {0}", this.rate, rate);
		this.recordDeviceNum = deviceNum;
		this.nbRecordChans = nbChans;		
		this.nbFrames = nbFrames;
		this.nbBuffers = nbBuffers;
		this.rate = rate;
		
		Log.debug("Request capture {0} {1} {2} {3}",deviceNum, nbChans, rate, nbFrames);
		if (getDevice()==null) throw new AudioException("Cannot open audio capture {0} {1} {2}",nbChans, rate, nbFrames);
	}
	
	/**
	 * Priority is raised before the device is opened and only when some channel is requested. If
	 * opening fails and autoFallbackMode is set, the device is replaced by JavaSoundDevice and
	 * setup recurses. The instanceof test ends the recursion at JavaSound. Setting
	 * isJavaSoundForced afterwards stops later getDevice calls from trying the native library.
	 */
	private void setup() throws AudioException {
		if (nbRecordChans!=0 || nbPlayChans!=0) {
			if (isRealtimeEnabled && device.prefersRealTime()) {
				int res = Threading.enterRealtime();
				if (res==Threading.RES_OK) Log.info("Entering realtime priority");
				else  Log.warning("Failed to enter realtime priority");
			} else Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		}
		try {
			device.setup(recordDeviceNum, nbRecordChans, playDeviceNum, nbPlayChans, rate, nbFrames, nbBuffers);
		} catch (AudioException ex) {
			// Fallback to JavaSound
			if (device.prefersRealTime()) Threading.leaveRealtime();
			if (autoFallbackMode && !(device instanceof JavaSoundDevice)) {
				device = new JavaSoundDevice();
				setup();
				isJavaSoundForced = true;
				return;
			} else throw ex;
		
		}
		// One float per sample of the wider side; for example, 512 frames with 2 play and 1 record
		// channels gives 1024 floats.
		buffer = new float[nbFrames*Math.max(nbPlayChans,nbRecordChans)];
		isInitialized = true;
	}
	
	public void record(float[] samples, int offset, int count) throws AudioException {
		if (!isInitialized) setup();
		device.recordBuffer(samples, offset, count);
	}
	
	public void play(float[] samples, int offset, int count) throws AudioException {
		if (!isInitialized) setup();
		device.playBuffer(samples, offset, count);
	}
	
	/**
	 * Interleaves per-channel arrays: sample i of channel c goes to index i*nbPlayChans+c, so two
	 * channels become L0 R0 L1 R1. count must not exceed the frame count given at request time,
	 * because the buffer is sized from it.
	 */
	public void play(float[][] samples, int count) throws AudioException {
		if (!isInitialized) setup();
		
		for (int chan=0; chan<nbPlayChans; chan++)
			for (int i=0; i<count; i++) buffer[i*nbPlayChans+chan] = samples[chan][i];
		
		device.playBuffer(buffer, 0, count*nbPlayChans);
	}
	
	
	public void releasePlayBack() {
		playDeviceNum = 0;
		nbPlayChans = 0;
		flush();
	}

	public void releaseCapture() {
		recordDeviceNum = 0;
		nbRecordChans = 0;
		flush();
	}

}
