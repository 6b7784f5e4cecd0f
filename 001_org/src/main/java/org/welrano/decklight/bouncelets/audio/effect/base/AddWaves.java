/*
 * Mixes two waves sample by sample as their average, so inputs 0.8 and 0.6 give 0.7 rather than
 * 1.4.
 */
package org.welrano.decklight.bouncelets.audio.effect.base;

/**
 * Add two audio waves.
 * 
 *
 */
public class AddWaves extends BinaryAudioBouncelet {

	/**
	 * Create the bouncelet.
	 */
	public AddWaves() {
		super("audio.effect.base.add", "Add two audio waves");
	}

	@Override
	public void process(float[] input1, float[] input2, float[] output) {
		for(int i=0; i<output.length; i++) {
			output[i] = (input1[i] + input2[i])*0.5f;
		}
	}
	
}
