/*
 * Checks that xyFromS3 yields the same x and y as xyFromS1 for several s values, including -1, on
 * two HilbertCurve objects built with 16.
 */
package org.welrano.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HilbertCurveTest {

	@Test
	public void branchFreeMappingMatchesStateMachineOnTheLargestGrid() {
		HilbertCurve expected = new HilbertCurve(16);
		HilbertCurve actual = new HilbertCurve(16);
		for (int s : new int[] { 1, 6, 0x12345678, -1 }) {
			expected.s = s;
			actual.s = s;
			expected.xyFromS1();
			actual.xyFromS3();
			assertEquals(expected.x, actual.x);
			assertEquals(expected.y, actual.y);
		}
	}
}
