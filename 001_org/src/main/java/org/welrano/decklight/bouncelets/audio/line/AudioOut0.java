/*
 * Sends the graph's audio to a playback device, one block per cycle: each cycle reads the input
 * block, clips it to [-1, 1] and interleaves it into a float buffer, then plays it once the
 * startup countdown has run down. The device is opened lazily and reopened whenever the block
 * shape, the configured sample rate or the device input changes, or the device stops playing.
 * isClocking reports true only while blocks are being played. A PLAY request applies at once,
 * other states wait until getTime() reaches the requested time, and reaching STOP releases the
 * device.
 */
package org.welrano.decklight.bouncelets.audio.line;

import java.util.Arrays;

import org.welrano.common.math.Fraction;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletPriority;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.audio.device.AudioException;
import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateBouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;
import org.welrano.decklight.ports.OutDouble;
import org.welrano.utils.Log;
import org.welrano.utils.Severity;

/**
 * AudioOut connects to an output (hw) for audio.
 *
 * The instance also handles the clocking of the full graph.
 *
 */
public class AudioOut0 extends Bouncelet implements PlayStateBouncelet {

	private static final boolean DUMP_CPU_USAGE = false;

	static final int DEFAULT_NB_CHANNELS = 2;

	public InAudio inAudio = new InAudio("in", "Audio Input");
	public InDouble inStartup = new InDouble("startup", "Min startup time [s]", 0.25, -5, 10 );
	public InInt inDevice = new InInt("device", "Playback device num", 0, 0, 8);

	public OutDouble outLatency = new OutDouble("latency", "Total latency [s]");

	private int blockSize = 0;
	private int deviceNum = 0;
	private int nbChannels = 0;
	private int sampleRate = 0;
	private double startupTime = 0.25;
	private PlayState playState = PlayState.STOP;
	private PlayState desiredState = PlayState.STOP;
	private long desiredTime = -1;
	private AudioIO device = null;
	private boolean opened = false;
	private float[] samples;
	/**
	 * True until the startup countdown has been armed; set again only when the device is released
	 * while stopped, so a reopen during playback keeps the remaining countdown.
	 */
	private boolean isCold = true;
	/**
	 * Cycles still to pass before blocks go to the device; decremented once per cycle while not
	 * playing.
	 */
	private int countBeforeStart;
	private long lastTick;
	private long statsLastTime;
	private double cpuUsageSum;
	private int cpuUsageCount;

	public AudioOut0() {
		super("internal.audioout", "Audio Out", true);
		inStartup.setSkillType(SkillType.EXPERT);
		inDevice.setSkillType(SkillType.ADVANCED);
	}

	private boolean needsReset(WaveData wave) {
		// A null device means nothing is open yet or dispose released it, so the first block after
		// either triggers an open.
		if(device == null) {
			// first open?
			return true;
		}
		if(opened && !device.isPlaying()) {
			// device is no longer playing for some unknown reason (system failure?)
			return true;
		}
		if(wave.nbChannels!=nbChannels||
		   wave.nbFrames!=blockSize||
		   AudioConfig.getSampleRate()!=sampleRate||
		   inDevice.isModified()) {
			// incomming data shape does not match
			// device configuration - or device num has changed
			return true;
		}
		return false;
	}

	/**
	 * Releases any previous device, records the block's shape, rate and device number, then
	 * requests playback; if the request fails, opened stays false but the sample buffer is still
	 * allocated so convertSamples can keep writing into it.
	 */
	private void reset(WaveData wave) {
		dispose();
		blockSize = wave.nbFrames;
		nbChannels = wave.nbChannels;
		sampleRate = AudioConfig.getSampleRate();
		startupTime = inStartup.read();
		deviceNum = inDevice.read();
		device = AudioIO.instance();
		int buffers = AudioConfig.getBuffers();
		// A configured buffer count of zero falls back to two device buffers.
		if(buffers==0) {
			buffers = 2;
		}
		try {
			device.requestPlayBack(deviceNum, nbChannels, sampleRate, blockSize, buffers);
			opened = true;
		} catch (AudioException ex) {
			this.log(GraphErrorType.DeviceError, Severity.Error, "Failed to open audio playback: {0}", ex.getMessage());
		}
		samples = new float[nbChannels*blockSize];
		if(isCold) {
			countBeforeStart = AudioIn.getCountDown(blockSize, sampleRate, startupTime);
			isCold = false;
		}
		// Latency is published in seconds: 4800 samples at 48000 Hz gives 0.1 s.
		outLatency.write(getFullMaxLatency()/(double)sampleRate);
		Log.info("Graph latency: {0} samples = {1} ms",
				getFullMaxLatency(),
				1000.0*getFullMaxLatency()/AudioConfig.getSampleRate());
	}

	@Override
	public void dispose() {
		if(device != null) {
			device.releasePlayBack();
			device = null;
			samples = null;
			if(playState==PlayState.STOP) {
				isCold = true;
			}
		}
		opened = false;
	}

	@Override
	public BounceletPriority getPriority() {
		return BounceletPriority.SINK;
	}

	@Override
	public void cycle() {
		// Idle while closed, stopped and with no pending state change, so a stopped graph does not
		// reopen the device until a PLAY request arrives.
		if(!opened && playState==PlayState.STOP && desiredTime<0.0) {
			return;
		}
		convertSamples();
		writeSamples();
		handlePlayStateChanges();
	}

	private void convertSamples() {
		WaveData buffer = inAudio.read();
		if(needsReset(buffer)) {
			reset(buffer);
		}
		// convert to interleaved float samples
		int nbChans = buffer.nbChannels;
		// Frame i of channel c lands at index i*nbChans + c, so stereo becomes L0 R0 L1 R1; a
		// value of 1.5 is stored as 1.
		for(int chan = 0; chan<nbChans; ++chan) {
			int j = chan;
			float[] data = buffer.data[chan];
			for(int i = 0; i<buffer.nbFrames; ++i) {
				// clip sample to [-1, 1]
				float sample = data[i];
				if(sample>1) {
					sample = 1;
				} else if(sample<-1) {
					sample = -1;
				}
				samples[j] = sample;
				j+=nbChans;
			}
		}
	}

	private void writeSamples() {
		if(isPlaying()) {
			if(playState!=PlayState.PLAY) {
				// don't send any data to the transducers when
				// not in the playing mode
				Arrays.fill(samples, 0);
			}
			long clock = System.nanoTime();
			long workTime = clock-lastTick;
			try {
				device.play(samples, 0, samples.length);
			} catch(AudioException ex) {
				this.log(GraphErrorType.DeviceError, Severity.Error, "Failed to play audio: {0}", ex.getMessage());
				// Clearing opened makes isPlaying false, so later cycles take the countdown branch
				// and send nothing more.
				opened = false;
			}
		} else {
			if(countBeforeStart>0) {
				--countBeforeStart;
			}
			lastTick = System.nanoTime();
		}
	}

	private void handlePlayStateChanges() {
		// apply a pending state change once its time has come
		if(desiredTime>=0 && getTime()>=desiredTime) {
			playState = desiredState;
			desiredTime = -1;
			// As playState is already STOP here, dispose also rearms the startup countdown for the
			// next open.
			if(playState==PlayState.STOP) {
				dispose();
			}
		}
	}

	@Override
	public Fraction cycleSpeed() {
		return AudioConfig.blockSizeFraction();
	}

	@Override
	public boolean isClocking() {
		return isPlaying();
	}

	private boolean isPlaying() {
		if(countBeforeStart<=0 && opened) {
			return true;
		}
		return false;
	}

	@Override
	public int getLatency() {
		// Latency in samples counts the device buffers beyond the one playing: 256 frames with 3
		// buffers gives 512.
		return AudioConfig.blockSize() *
				(AudioConfig.getBuffers()-1);
	}

	@Override
	public boolean isSink() {
		return true;
	}

	public PlayState getPlayState() {
		return playState;
	}

	public boolean isReadyToPlay() {
		if(opened && countBeforeStart<=0) {
			return true;
		}
		return false;
	}

	public boolean isStopped() {
		return !opened;
	}

	public void setPlayState(PlayState state, long when) {
		// Repeating the current state is ignored without cancelling a pending change; PLAY applies
		// at once and ignores when, any other state is deferred to handlePlayStateChanges.
		if(state==playState) {
			return;
		} else if(state==PlayState.PLAY) {
			playState = state;
		} else {
			desiredState = state;
			desiredTime = when;
		}
	}

}
