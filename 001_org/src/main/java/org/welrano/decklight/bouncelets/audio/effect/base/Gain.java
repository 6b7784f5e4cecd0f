package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Adjust the amount of gain for an array of waves.
 * 
 * 
 */
public class Gain extends AudioMonoWaveBouncelet {

	// input/output
	public InAudio inAudio = new InAudio("in", "Input Channel");
	/**
	 * The gain is in dB, so the default of 1 dB is about 1.12 linear rather than unity.
	 */
	public InDouble inGain = new InDouble("gain", "Gain [dB]", 1d, -100.0d, 20d);
	public InDouble inDCBias = new InDouble("dc", "DC bias", 0d, -1d, 1d);
	public OutAudio outAudio = new OutAudio("out", "Output Channel");

	/**
	 * Create and configure the Bouncelet.
	 */
	public Gain() {
		super("audio.effect.base.gain", "Gain", true);
		super.setSkillType(SkillType.SIMPLIFIED);
		inGain.setSkillType(SkillType.SIMPLIFIED);
		inDCBias.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void init() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void process(float[] input, float[] output) {
		double gain = AudioMath.dbToLevel(inGain.read());
		double dc = inDCBias.read();
		assert input.length==output.length;
		for(int i=0; i<input.length; i++) {
			// TODO could clip here
			output[i] = input[i]*(float)gain + (float)dc;
		}
	}

	/**
	 * This changes the input buffer itself and then hands it on as the output, so anything else
	 * reading inAudio sees the scaled data.
	 */
	public void cycleInPlace() {
		// Nothing is written until a new input arrives: the buffer already holds scaled data, so a
		// gain change alone takes effect with the next input.
		if (inAudio.isModified()) {
			double gain = AudioMath.dbToLevel(inGain.read());

			// read input
			WaveData wave = inAudio.read();
			for(int chan=0; chan<wave.nbChannels; chan++) {
				float[] data = wave.data[chan];
				for(int i=0; i<data.length; i++) {
					// TODO could clip here
					data[i] = (float) (data[i]*gain);
				}
			}
			
			// copy the modified input to the output
			super.copyInPlace(inAudio, outAudio);
		}
	}

	/**
	 * Unlike process, this path applies no DC bias.
	 */
	public void cycleOutOfPlace() {
		if (inAudio.isModified() || inGain.isModified()) {
			double gain = AudioMath.dbToLevel(inGain.read());

			// read input
			WaveData inputWave = inAudio.read();
			
			// prepare output
			outAudio.prepare(inputWave.nbChannels, inputWave.nbFrames, inputWave.windowing);
			WaveData outputWave = outAudio.get();

			// do the math
			for(int chan=0; chan<inputWave.nbChannels; chan++) {
				float[] inputData = inputWave.data[chan];
				float[] outputData = outputWave.data[chan];
				assert inputData.length==outputData.length;
				for(int i=0; i<inputData.length; i++) {
					// TODO could clip here
					outputData[i] = inputData[i] * (float)gain;
				}
			}
		}
	}
	
}
