/*
 * Checks decibel conversions on amplitude, with 20 dB as a factor of 10 and 6.0206 dB as 2, zero
 * level as negative infinity, and log2 rounding down, so 1000 gives 9.
 */
package org.welrano.decklight.bouncelets.audio.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioMathTest {

	@Test
	public void decibelsAreAmplitudeDecibelsAndLog2IsTheFloor() {
		assertEquals(10.0, AudioMath.dbToLevel(20), 1e-12);
		assertEquals(2.0, AudioMath.dbToLevel(6.0206), 1e-4);
		assertEquals(-6.0206, AudioMath.levelToDb(0.5), 1e-4);
		assertEquals(Double.NEGATIVE_INFINITY, AudioMath.levelToDb(0), 0);
		assertEquals(0, AudioMath.log2(1));
		assertEquals(7, AudioMath.log2(128));
		assertEquals(9, AudioMath.log2(1000));
		assertEquals(PowerOf2.p524288, PowerOf2.fromInt(524288));
	}

}
