package org.welrano.decklight.bouncelets.audio.base;

/**
 * Audio level conversions; decibels are amplitude decibels (6 dB is about twice the level).
 */
public class AudioMath {

	/**
	 * Inverse of levelToDb: 20 dB gives 10, -6 dB about 0.5.
	 */
	public static double dbToLevel(double dB) {
		return Math.pow(10.0, dB / 20.0);
	}

	/**
	 * A level of 0 gives -Infinity.
	 */
	public static double levelToDb(double level) {
		return 20.0 * Math.log10(level);
	}

	/**
	 * Floor of the base 2 logarithm, e.g. 128 gives 7.
	 */
	public static int log2(int value) {
		// A value of 0 gives -1.
		return 31 - Integer.numberOfLeadingZeros(value);
	}

}
