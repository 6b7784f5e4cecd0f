/*
 * Provides a test node that fails on purpose: every block handed to process raises a
 * RuntimeException, which exercises the error handling around processing.
 */
package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.bouncelets.audio.base.AudioMonoWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Throw an exception on every processed block (for testing purposes).
 * 
 * 
 */
public class Skull extends AudioMonoWaveBouncelet {

	// input/output
	public InAudio inAudio = new InAudio("in", "Input Channel");
	public OutAudio outAudio = new OutAudio("out", "Output Channel");

	/**
	 * Create and configure the Bouncelet.
	 */
	public Skull() {
		super("audio.effect.base.skull", "Generate a fatal exception (for testing purposes)");
		super.setSkillType(SkillType.EXPERT);
	}

	@Override
	public void process(float[] input, float[] output) {
		// Thrown before anything is written, so the output array is left as it was.
		throw new RuntimeException("Skull exception");
	}
	
}
