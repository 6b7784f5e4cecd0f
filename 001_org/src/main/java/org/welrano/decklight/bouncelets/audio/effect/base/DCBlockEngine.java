/*
 * Runs a one-pole DC-blocking filter, y[n] = x[n] - x[n-1] + pole*y[n-1]. The previous input and
 * output are kept across calls, so consecutive blocks are filtered as one continuous stream.
 */
package org.welrano.decklight.bouncelets.audio.effect.base;

public class DCBlockEngine {

	private final double pole;
	private float lastIn;
	private float lastOut;

	public DCBlockEngine(double pole) {
		this.pole=pole;
	}
	
	public void process(float[] input, float[] output) {
		if (input.length!=output.length)
			throw new IllegalArgumentException();
		
		float sample, diff, intg;
		for(int i=0; i<input.length; i++) {
			// get the sample
			sample=input[i];
			
			// calculate output
			diff = sample - lastIn;
			intg = ((float)pole*lastOut) + diff;
			
			// update state
			lastIn = sample;
			lastOut = intg;
			
			// output result
			output[i]=lastOut;
		}
	}

}
