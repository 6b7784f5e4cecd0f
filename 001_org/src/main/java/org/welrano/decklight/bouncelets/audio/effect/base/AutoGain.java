package org.welrano.decklight.bouncelets.audio.effect.base;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.Buffer;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;
import org.welrano.utils.Severity;

/**
 * Adjust the amount of gain for an array of waves.
 * 
 * 
 */
public class AutoGain extends Bouncelet {

	/**
	 * Levels are scaled by this factor before being compared with the engine gain, so a target of
	 * 0 dB is compared against 0.5 linear.
	 */
	private static final double MAX2AVG = 0.5d;
	private static final int TROUBLESHOOT_LOGTIME = 2000;
	/**
	 * The input is flagged too loud once more than this many clipped samples build up; the count
	 * drains at PEAKS_DECAY_PER_SECOND.
	 */
	private static final int MAX_PEAKS_PER_SECOND=20;
	private static final int PEAKS_DECAY_PER_SECOND=5;

	// input/output
	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inAttackSpeed = new InDouble("attack", "Attack speed [s/6dB]", 0.01d, 0.001d, 100d);
	public InDouble inSustainTime = new InDouble("sustain", "Sustain time [s]", 2.0d, 0.001d, 10d);
	public InDouble inDecaySpeed = new InDouble("decay", "Decay speed [s/6dB]", 1.0d, 0.001d, 100d);
	public InDouble inTarget = new InDouble("target", "Target level [dB]", -3.0d, -100.0d, 20.0d);
	public InDouble inThreshold = new InDouble("threshold", "Minimum amplified level [db]", -40.0d, -100.0d, 0.0d);
	public InDouble inAccuracy = new InDouble("accuracy", "Maximum offset [dB]", 1.0d, 0.0d, 20.0d);
	public InDouble inSmoothDelay = new InDouble("smooth", "Smooth delay [s]", 0.05d, 0.001d, 10d);
	public InDouble inLatency = new InDouble("latency", "Latency [s]", 0.0d, 0.0d, 5d);
	public InBoolean inTroubleshoot = new InBoolean("troubleshoot", "Enable console troubleshooting", true);
	public InBoolean inLockChannels = new InBoolean("lockChannels", "Apply same correction to all channels", true);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	// engines
	private GainEngine[] gainEngines;

	// buffers (for latencies)
	private Buffer[] delayBuffers;

	// mix-down of all channels
	private float[] mixed;
	
	// warning handling
	private boolean low = false, high = false;
	private long lastLowTime, lastHighTime;
	private double nbPeaks;

	/**
	 * Create the bouncelet.
	 */
	public AutoGain() {
		super("audio.effect.base.autogain", "Adjust the gain automatically");
		super.setSkillType(SkillType.SIMPLIFIED);
		inAttackSpeed.setScaleType(ScaleType.LOG2);
		inSustainTime.setScaleType(ScaleType.LOG2);
		inDecaySpeed.setScaleType(ScaleType.LOG2);
		inSmoothDelay.setScaleType(ScaleType.LOG2);
		inTarget.setScaleType(ScaleType.CUBEROOT);
		inTarget.setSkillType(SkillType.NORMAL);
		inTroubleshoot.setSkillType(SkillType.NORMAL);
		inAttackSpeed.setSkillType(SkillType.ADVANCED);
		inSustainTime.setSkillType(SkillType.ADVANCED);
		inDecaySpeed.setSkillType(SkillType.ADVANCED);
		inThreshold.setSkillType(SkillType.ADVANCED);
		inAccuracy.setSkillType(SkillType.ADVANCED);
		inSmoothDelay.setSkillType(SkillType.ADVANCED);
		inLatency.setSkillType(SkillType.ADVANCED);
	}
	
	@Override
	protected void reset() {
		super.reset();
        this.lastLowTime=System.currentTimeMillis();
        this.lastHighTime=System.currentTimeMillis();
        this.nbPeaks=0;
	}

	@Override
	public void cycle() {
		setup();
		process();
	}

	/**
	 * Re-create the gain engines if the buffer settings or the channel count changed,
	 * otherwise update their parameters.
	 */
	private void setup() {
		// pull in parameters
		WaveData wave = inAudio.read();

		// A change of latency or smoothing alters buffer sizes, so the engines must be rebuilt
		// rather than updated in place.
		boolean bufferChanges = (inLatency.isModified() || inSmoothDelay.isModified());

		// calculate time parameters
		double waveDuration = wave.getRealDuration();
		double sampleDuration = waveDuration / wave.nbFrames;
		
		// calculate size of short-term history
		double smoothDelay = inSmoothDelay.read();
		// The number of samples in the smoothing window, rounded and at least one; e.g. 0.05 s at
		// 44.1 kHz gives 2205.
		int historySize = (int) (smoothDelay/sampleDuration+0.5d);
		if(historySize<1)
			historySize=1;
		
		// calculate attack speed
		double attackSpeed = AudioMath.dbToLevel(6d*sampleDuration/inAttackSpeed.read());

		// calculate sustain time
		double sustainTime = inSustainTime.read();
		int sustainSpeed = (int) (sustainTime/sampleDuration+0.5d);
		if (sustainSpeed < 1) {
			sustainSpeed = 1;
		}
		
		// calculate decay speed
		double decaySpeed = 1.0d/AudioMath.dbToLevel(6d*sampleDuration/inDecaySpeed.read());
		
		// calculate the latency
		double latency = inLatency.read();
		// No lower clamp is applied here, so a latency of 0 makes a zero-length Buffer.
		int latencySize = (int) (latency/sampleDuration+0.5d);
		
		// convert the threshold to linear plus premix headroom
		double threshold = AudioMath.dbToLevel(inThreshold.read()) * MAX2AVG;

		// re-create all states to match the new value
		if ((gainEngines==null) || bufferChanges || (gainEngines.length!=wave.nbChannels)) {
			// if necessary, allocate some new gainEngines instances
			gainEngines=new GainEngine[wave.nbChannels];
			delayBuffers=new Buffer[wave.nbChannels];
			for(int i=0; i<wave.nbChannels; i++) {
				gainEngines[i]=new GainEngine(historySize, sustainSpeed, attackSpeed, decaySpeed, threshold);
				delayBuffers[i]=new Buffer(latencySize);
			}
			
			// allocate the mix-down buffer
			mixed=new float[wave.nbFrames];
		}
		else {
			// otherwise, just update the gainEngines already in place
			for(int i=0; i<wave.nbChannels; i++) {
				gainEngines[i].setAttackSpeed(attackSpeed);
				gainEngines[i].setSustainSpeed(sustainSpeed);
				gainEngines[i].setDecaySpeed(decaySpeed);
				gainEngines[i].setJumpLevel(threshold);
			}
			// the mix-down buffer follows the block size
			if (mixed.length!=wave.nbFrames)
				mixed=new float[wave.nbFrames];
		}
	}
	
	/**
	 * Read and process audio wave data.
	 */
	private void process() {
		// pull in parameters
		double targetUpper = AudioMath.dbToLevel(inTarget.read()) * MAX2AVG;
		double accuracy = AudioMath.dbToLevel(inAccuracy.read());
		double targetLower = targetUpper/accuracy;
		double thresholdLevel = AudioMath.dbToLevel(inThreshold.read()) * MAX2AVG;
		boolean isTroubleshooting = inTroubleshoot.read().booleanValue();
		WaveData inWave = inAudio.read();

		// prepare the target wave accordingly
		outAudio.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
		WaveData outWave = outAudio.get();
		
		// do we need to stem-sync channel gains?
		boolean lockChannels = inLockChannels.read().booleanValue();
		
		// run all the channel values through the gain engines...
		if (lockChannels) {
			// mix-down all channels
			Arrays.fill(mixed, 0.0f);
			for(int chan=0; chan<inWave.nbChannels; chan++) {
				float[] input = inWave.data[chan];
				for(int i=0; i<input.length; i++) {
					// The mix-down takes the loudest absolute sample across channels, not the
					// average, so one loud channel drives the gain of all.
					if (Math.abs(input[i])>mixed[i])
						mixed[i]=Math.abs(input[i]);
				}
			}
			
			// push mixed buffer
			for(int chan=0; chan<inWave.nbChannels; chan++) {
				// Every engine gets the same mix, so all channels end up with the same gain.
				gainEngines[chan].process(mixed);
			}
		}
		else {
			for(int chan=0; chan<inWave.nbChannels; chan++) {
				float[] input = inWave.data[chan];
				gainEngines[chan].process(input);
			}
		}
		
		// apply the calculated gain to each channel
		for(int chan=0; chan<inWave.nbChannels; chan++) {
			float[] input = inWave.data[chan];
			float[] output = outWave.data[chan];

			// peak handling
			if (isTroubleshooting) {
				for(int i=0; i<input.length; i++) {
					if (input[i]<=-1.0f || input[i]>=1.0f)
						nbPeaks++;
				}
				// nbPeaks is shared by all channels, so clipping on any channel counts toward the
				// limit.
				if (nbPeaks>MAX_PEAKS_PER_SECOND) {
					high=true;
					long now=System.currentTimeMillis();
					if (now>lastHighTime+TROUBLESHOOT_LOGTIME) {
						super.log(GraphErrorType.DeviceError, Severity.Warning, "Warning: input level seems too high");
						lastHighTime=now;
					}
					nbPeaks=0.0;
				}
				else {
					double duration=inWave.getRealDuration()/inWave.nbChannels;
					// The counter drains by 5 per second of audio, shared out over the channels; e.g.
					// a 0.01 s stereo block removes 0.025 per channel, 0.05 in all.
					nbPeaks-=(PEAKS_DECAY_PER_SECOND*duration);
					if (nbPeaks<0)
						nbPeaks=0;
				}
			}
			
			// will we need to apply a gain correction?
			double gain=gainEngines[chan].getGain();
			// low is reset for each channel, so after the loop it only reflects the last channel.
			low=false;
			if (gain<thresholdLevel) {
				// signal below threshold
				low=true;
				if (isTroubleshooting) {
					long now=System.currentTimeMillis();
					if (now>lastLowTime+TROUBLESHOOT_LOGTIME) {
						lastLowTime=now;
						super.log(GraphErrorType.DeviceError, Severity.Warning, "Warning: input level is too low ({0}dB)", AudioMath.levelToDb(gain));
					}
				}
				// Clamping to the threshold caps the boost at targetLower/thresholdLevel and keeps
				// silence from dividing by a near-zero gain.
				gain=thresholdLevel;
			}
			else {
				if (isTroubleshooting)
					lastLowTime=System.currentTimeMillis();
			}
			// Inside the band [targetLower, targetUpper] the signal passes unchanged; e.g. with a
			// 1 dB accuracy the band is about 1 dB wide.
			float correction=1.0f;
			if (gain < targetLower) {
				// signal tad low
				correction=(float) (targetLower/gain);
			}
			else if (gain > targetUpper) {
				// signal tad high
				correction=(float) (targetUpper/gain);
			}
			
			// apply the correction to the input delayed by the latency
			for(int i=0; i<input.length; i++) {
				output[i] = delayBuffers[chan].push(input[i]) * correction;
			}
		}
	}
	
	/**
	 * Returns 1 once after a too-loud warning and then clears it; -1 stays while the signal is
	 * low; 0 otherwise.
	 */
	public int getSourceLevel() {
		if (high) {
			high=false;
			return 1;
		}
		else if (low)
			return -1;

		return 0;
	}

}
