/*
 * Checks sealed Fractions. seal gives a value that later changes to the original don't reach, and
 * mutators on sealed values, including ONE, throw UnsupportedOperationException. clone gives a
 * mutable copy, and sum leaves its arguments unchanged.
 */
package org.welrano.common.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class FractionConstTest
{
	@Test
	public void sealedValuesRefuseChangeAndCloneToMutable()
	{
		Fraction half = new Fraction( 1, 2 );
		Fraction sealed = half.seal();
		// Changing half after sealing must not reach sealed, so the two don't share state.
		half.add( 1 );
		assertEquals( new Fraction( 1, 2 ), sealed );
		try {
			sealed.mul( 2 );
			fail();
		} catch( UnsupportedOperationException expected ) {
		}
		try {
			Fraction.ONE.set( 2 );
			fail();
		} catch( UnsupportedOperationException expected ) {
		}
		Fraction copy = Fraction.ONE.clone();
		assertNotSame( Fraction.ONE, copy );
		// add mutates copy: 1 + 1/2 = 3/2, while ONE stays 1.
		assertEquals( new Fraction( 3, 2 ), copy.add( sealed ) );
		assertEquals( new Fraction( 1 ), Fraction.ONE );
		assertEquals( new Fraction( 3, 2 ), Fraction.sum( Fraction.ONE, sealed ) );
	}
}
