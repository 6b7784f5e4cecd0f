package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.bouncelets.audio.base.AudioMonoWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Adjust the amount of gain for an array of waves.
 * 
 * 
 */
public class Volume extends AudioMonoWaveBouncelet {

	// input/output
	public InAudio inAudio = new InAudio("in", "Input Channel");
	public InDouble inVolume = new InDouble("volume", "Volume", 1d, 0d, 2d);
	public OutAudio outAudio = new OutAudio("out", "Output Channel");

	/**
	 * Create the Bouncelet.
	 */
	public Volume() {
		super("audio.effect.base.volume", "Volume", true);
		super.setSkillType(SkillType.SIMPLIFIED);
		inVolume.setSkillType(SkillType.SIMPLIFIED);
	}

	/**
	 * Create the Bouncelet.
	 * 
	 * @param portName
	 * @param defaultValue
	 */
	public Volume(String portName, double defaultValue) {
		this(portName, defaultValue, 0d, 2d);
	}

	/**
	 * Create the Bouncelet.
	 * 
	 * @param portName
	 * @param defaultValue
	 * @param minValue
	 * @param maxValue
	 */
	public Volume(String portName, double defaultValue, double minValue, double maxValue) {
		super("audio.effect.base.volume", "Volume", true);
		// This replaces the default port created at field initialisation, and the skill settings
		// of the default constructor are not applied here.
		inVolume = new InDouble(portName, portName, defaultValue, minValue, maxValue);
	}

	@Override
	public void process(float[] input, float[] output) {
		// The volume is a linear factor, not dB: 0 mutes, 1 is unity and 2 doubles.
		double volume = inVolume.read();
		assert input.length==output.length;
		for(int i=0; i<input.length; i++) {
			// TODO could clip here
			output[i] = input[i]*(float)volume;
		}
	}
	
}
