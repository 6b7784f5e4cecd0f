/*
 * Inverts the polarity of a wave by negating each sample, so 0.5 becomes -0.5 and a signal mixed
 * with its inverted copy cancels.
 */
package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.bouncelets.audio.base.AudioMonoWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Invert the wave vertically.
 */
public class Swap extends AudioMonoWaveBouncelet {

	// I/O
	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");
	
	/**
	 * Create Bouncelet
	 */
	public Swap() {
		super("audio.effect.base.swap", "Swap the wave vertically", true);
	}

	@Override
	public void process(float[] input, float[] output) {
		// The loop runs over input.length, so output must be at least as long as input.
		for(int i=0; i<input.length; i++) {
			// apply math
			output[i] = -input[i];
		}
	}

}
