package org.welrano.decklight.bouncelets.audio.effect.base;

/**
 * Subtract one audio wave from another.
 * 
 *
 */
public class SubWaves extends BinaryAudioBouncelet {

	/**
	 * Create the bouncelet.
	 */
	public SubWaves() {
		super("audio.effect.base.sub", "Subtract two audio waves");
	}

	@Override
	public void process(float[] input1, float[] input2, float[] output) {
		for(int i=0; i<output.length; i++) {
			// Halving keeps the difference of two full-scale inputs within [-1, 1]; e.g. 1 and -1
			// give 1.
			output[i] = (input1[i]-input2[i])*0.5f;
		}
	}
	
}
