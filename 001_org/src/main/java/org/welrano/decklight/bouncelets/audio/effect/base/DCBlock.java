/*
 * Removes the DC offset from each channel using one DCBlockEngine per channel. createStates builds
 * the engines from the pole input, and process feeds them blocks. checkForChanges reports whether
 * the pole input was edited.
 */
package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Remove direct current components.
 * 
 *
 */
public class DCBlock extends AudioStateWaveBouncelet<DCBlockEngine> {

	// ports
	public InAudio inAudio = new InAudio("in", "Input audio wave");
	/**
	 * The value is the base-10 log of one minus the pole, so the default -4 gives a pole of 0.9999
	 * and 0 gives a pole of 0.
	 */
	public InDouble inPole = new InDouble("pole", "Log(1.0 - Integrator pole)", -4.0, -8.0, 0.0);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	/**
	 * Create and configure the Bouncelet.
	 */
	public DCBlock() {
		super("audio.effect.base.dcblock", "Remove DC component", true);
		
		inPole.setScaleType(ScaleType.LINEAR);
		inPole.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public boolean checkForChanges() {
		return inPole.isModified();
	}

	/**
	 * The pole is 1 - 10^value, and each channel gets its own engine so the filter history stays
	 * separate per channel.
	 */
	@Override
	protected DCBlockEngine[] createStates(int nbChans) {
		// read parameters
		double pole = 1.0-Math.pow(10.0, inPole.read());
		
		// initialize all states
		DCBlockEngine[] result = new DCBlockEngine[nbChans];
		for(int i=0; i<result.length; i++) {
			result[i] = new DCBlockEngine(pole);
		}
		return result;
	}

	@Override
	public void process(DCBlockEngine state, float[] input, float[] output) {
		state.process(input, output);
	}
	
}
