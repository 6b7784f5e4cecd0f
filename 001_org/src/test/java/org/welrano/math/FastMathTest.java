/*
 * Checks that FastMath.wrap maps positive, negative and large angles into [-π, π) without changing
 * their sine or cosine beyond 1e-9.
 */
package org.welrano.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FastMathTest {

	@Test
	public void wrapKeepsSineAndCosineWithinOnePeriod() {
		for (double angle : new double[] { 0.5, -0.5, 3 * Math.PI + 0.1, -7.0, 12345.678 }) {
			double wrapped = FastMath.wrap(angle);
			assertTrue(wrapped >= -Math.PI && wrapped < Math.PI);
			assertEquals(Math.sin(angle), Math.sin(wrapped), 1e-9);
			assertEquals(Math.cos(angle), Math.cos(wrapped), 1e-9);
		}
	}

}
