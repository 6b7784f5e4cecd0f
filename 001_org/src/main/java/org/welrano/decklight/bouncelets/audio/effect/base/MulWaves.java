package org.welrano.decklight.bouncelets.audio.effect.base;

/**
 * Amplitude modulation (multiplication) of two audio waves.
 * 
 *
 */
public class MulWaves extends BinaryAudioBouncelet {

	/**
	 * Create the bouncelet.
	 */
	public MulWaves() {
		super("audio.effect.base.am", "Amplitude modulation (Multiply two audio waves)");
	}

	@Override
	public void process(float[] input1, float[] input2, float[] output) {
		for(int i=0; i<output.length; i++) {
			// The product of two signals in [-1, 1] stays in [-1, 1], so no halving is needed
			// here.
			output[i] = input1[i]*input2[i];
		}
	}
	
}
