/*
 * Checks that Fraction results are normalized: the inverse of -5/2 is -2/5, 1/2 × 2 equals ONE,
 * and equals(num, den) compares in reduced form, so 2 equals 4/2.
 */
package org.welrano.common.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FractionTest
{
	@Test
	public void resultsAndPairsCompareInReducedFormWithPositiveDenom()
	{
		Fraction inverse = new Fraction( -5, 2 ).inverse();
		assertTrue( inverse.isNegative() );
		assertEquals( new Fraction( -2, 5 ), inverse );
		assertEquals( Fraction.ONE, new Fraction( 1, 2 ).mul( new Fraction( 2 ) ) );
		assertTrue( new Fraction( -7, 2 ).equals( -7, 2 ) );
		assertTrue( new Fraction( 2 ).equals( 4, 2 ) );
	}
}
