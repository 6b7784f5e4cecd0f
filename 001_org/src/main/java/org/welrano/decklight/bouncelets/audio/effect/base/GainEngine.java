package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.bouncelets.audio.AverageBuffer;

/**
 * Tracks the level of a signal: the mean absolute value over a short history, followed by an
 * envelope that rises by at most the attack factor per sample, holds for the sustain time and
 * then falls by the decay factor per sample. Below the jump level the envelope follows rises at
 * once.
 */
public class GainEngine {

	private final AverageBuffer history;
	private int sustainSamples;
	private double attackFactor;
	private double decayFactor;
	private double jumpLevel;

	/**
	 * Starts at 0, so with a positive jump level the first sound moves the level straight up to
	 * the average.
	 */
	private double level;
	private int sustainCount;

	public GainEngine(int historySamples, int sustainSamples, double attackFactor, double decayFactor, double jumpLevel) {
		this.history = new AverageBuffer(historySamples);
		this.sustainSamples = sustainSamples;
		this.attackFactor = attackFactor;
		this.decayFactor = decayFactor;
		this.jumpLevel = jumpLevel;
	}

	public void setAttackSpeed(double attackFactor) {
		this.attackFactor = attackFactor;
	}

	public void setSustainSpeed(int sustainSamples) {
		this.sustainSamples = sustainSamples;
	}

	public void setDecaySpeed(double decayFactor) {
		this.decayFactor = decayFactor;
	}

	public void setJumpLevel(double jumpLevel) {
		this.jumpLevel = jumpLevel;
	}

	public void process(float[] block) {
		for (int i = 0; i < block.length; i++) {
			history.push(Math.abs(block[i]));
			double current = history.getAverage();
			// A rise restarts the sustain, so decay begins only after sustainSamples samples
			// without a rise.
			if (current > level) {
				// Above jumpLevel the level climbs by attackFactor per sample but never past the
				// average, e.g. 0.5 with factor 1.01 and average 0.6 gives 0.505.
				if (level < jumpLevel)
					level = current;
				else
					level = Math.min(level * attackFactor, current);
				sustainCount = sustainSamples;
			} else if (sustainCount > 0) {
				sustainCount--;
			} else {
				// Falls by decayFactor per sample, but never below the current average.
				level = Math.max(level * decayFactor, current);
			}
		}
	}

	/**
	 * The tracked level (linear).
	 */
	public double getGain() {
		return level;
	}

}
