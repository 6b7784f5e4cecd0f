/*
 * Mutable exact rational number held as a mixed number base + num/denom; once reduce() has run, 0
 * <= num < denom and denom > 0, so base is the floor of the value. Instance arithmetic changes
 * this object and returns it for chaining, while sum, diff, prod, quo and the static inverse work
 * on a copy. Field-wise equals and hashCode match numeric equality only because of this reduced
 * form. main runs a randomized self-test against double arithmetic.
 */
package org.welrano.common.math;

import java.io.Serializable;
import java.util.Random;

public class Fraction extends Number implements Cloneable, Comparable<Fraction>, Serializable 
{
	private static final long serialVersionUID = 7176748729824878744L;
	
	public static final Fraction ZERO = new FractionConst(0, 1);
	public static final Fraction ONE = new FractionConst(1, 1);
	
	private long base;
	private long num, denom;
	
	/**
	 * A zero denom throws ArithmeticException here; truncating / and % leave a remainder with
	 * num's sign, which reduce() repairs, e.g. 7/-2 starts as base -3, num 1, denom -2 and ends as
	 * -4 + 1/2.
	 */
	public Fraction( long num, long denom )
	{
		base = num / denom;
		this.num = num % denom;
		this.denom = denom;
		reduce();
	}
	
	public Fraction( long base, long num, long denom )
	{
		this.base = base;
		this.num = num;
		this.denom = denom;
		reduce();
	}
	
	public Fraction()
	{
		this( 1, 1 );
	}
	
	public Fraction( long value )
	{
		base = value;
		num = 0;
		denom = 1;
	}
	
	public Fraction( Fraction value )
	{
		base = value.base;
		num = value.num;
		denom = value.denom;
	}
	
	public void set( long num, long denom )
	{
		base = num / denom;
		this.num = num % denom;
		this.denom = denom;
		reduce();
	}
	
	public void set( long base, long num, long denom )
	{
		this.base = base;
		this.num = num;
		this.denom = denom;
		reduce();
	}
	
	public void set( long value )
	{
		base = value;
		num = 0;
		denom = 1;
	}
	
	public void set(Fraction value) 
	{
		base = value.base;
		num = value.num;
		denom = value.denom;
	}
	
	public long getBase()
	{
		return base;
	}
	
	public long getNum()
	{
		return num;
	}
	
	public long getDenom()
	{
		return denom;
	}
	
	public long getExtNum()
	{
		return base*denom + num;
	}
	
	public float getNumByDenom() 
	{
		return (float) num / denom;
	}
	
	public static long gcd( long a, long b )
	{
		if( a == 0 || b == 0 ) return 1;
		while( b != 0 )
		{
			long t = b;
			b = a % b;
			a = t;
		}
		return a;
	}
	
	/**
	 * Quick exits for a zero, whole-unit or integer-denominator fraction, then sign flip,
	 * borrowing for a negative num, division by the gcd and carrying into base. Example base 0,
	 * num -4, denom 2: the borrow gives base -3 and num 2, the gcd turns 2/2 into 1/1, and
	 * basify() leaves -2 + 0/1.
	 */
	private void reduce()
	{
		if( num == 0 )
		{
			denom = 1;
			return;
		}
		else if( num == denom )
		{
			base ++;
			num = 0;
			denom = 1;
			return;
		}
		else if( denom == 1 )
		{
			base += num;
			num = 0;
			return;
		}
		if( denom < 0 )
		{
			num = -num;
			denom = -denom;
		}
		if( num < 0 )
		{
			// Borrows one whole unit more than needed; when the remainder is zero this leaves num
			// equal to denom, which the gcd and basify() carry back.
			base -= -num / denom + 1;
			num = -(-num % denom) + denom;
		}
		
		long gcd = gcd( num, denom );
		if( gcd != 1 )
		{
			num /= gcd; denom /= gcd;
		}
		basify();
	}
	
	private void basify()
	{
		if( num >= denom )
		{
			base += num/denom;
			num %= denom;
		}
	}
	
	private void normalize()
	{
		if( num < 0 )
		{
			base -= -num / denom + 1;
			num = -(-num % denom) + denom;
		}
		basify();
	}
	
	public boolean boundTo( int numberOfBits )
	{
		long ceil = 1L<<numberOfBits;
		if( denom < ceil ) return false;
		fromDouble( doubleValue(), numberOfBits );
		return true;
	}

	public boolean isSafe() {
		final long SAFE_MAX = Integer.MAX_VALUE/6;
		if( num > SAFE_MAX ) return false;
		if( denom > SAFE_MAX ) return false;
		if( Math.abs(base) > SAFE_MAX ) return false;
		
		return true;
	}

	/**
	 * Integer parts add directly and fractional parts are cross-multiplied; reduce() carries any
	 * whole unit, e.g. 1/2 + 2/3 gives 7/6, then 1 + 1/6.
	 */
	public Fraction add( Fraction other )
	{
		base += other.base;
		num = num * other.denom + other.num * denom;
		denom *= other.denom;
		reduce();
		return this;
	}
	
	public static Fraction sum( Fraction v1, Fraction v2 )
	{
		return new Fraction( v1 ).add( v2 );
	}
	
	/**
	 * Only base moves, so num and denom keep their invariant and reduce() is skipped.
	 */
	public Fraction add( long value )
	{
		base += value;
		return this;
	}
	
	/**
	 * Subtraction can make num negative, e.g. 1/3 - 1/2 gives num -1 over 6, which reduce() turns
	 * into -1 + 5/6.
	 */
	public Fraction sub( Fraction other )
	{
		base -= other.base;
		num = num * other.denom - other.num * denom;
		denom *= other.denom;
		reduce();
		return this;
	}
	
	public static Fraction diff( Fraction v1, Fraction v2 )
	{
		return new Fraction( v1 ).sub( v2 );
	}
	
	public Fraction sub( long value )
	{
		base -= value;
		return this;
	}
	
	/**
	 * Expands (b1 + n1/d1)(b2 + n2/d2): whole parts of the cross terms go into base, their
	 * remainders scaled to d1*d2 join n1*n2. Example (1 + 1/2)(2 + 1/3): base 2 + 0 + 1 = 3, num 1
	 * + 2 + 0 = 3 over 6, reduced to 3 + 1/2.
	 */
	public Fraction mul( Fraction other )
	{
		if( other.num == 0 )
		{
			mul( other.base ); return this;
		}
        long baseb = base, numb = num, denomb = denom;
		base = baseb*other.base + baseb*other.num/other.denom + other.base*numb/denomb;
		num = num*other.num + baseb*other.num%other.denom*denomb + other.base*numb%denomb*other.denom;
		denom = denomb * other.denom;
		reduce();
		return this;
	}
	
	public Fraction mulFast( Fraction other )
	{
		num =  (num + base * denom) * (other.num + other.base * other.denom);
        denom *= other.denom;
		base = 0;
		reduce();
		return this;
	}
	
	public static Fraction prod( Fraction v1, Fraction v2 )
	{
		return new Fraction( v1 ).mul( v2 );
	}
	
	public Fraction mul( long value )
	{
		base *= value;
		num *= value;
		// reduce(), so the result is in lowest terms: for example, 1/4 * 2 gives 1/2.
		reduce();
		return this;
	}
	
	/**
	 * Multiplies by the reciprocal otherDenom/otherNum, splitting base*otherDenom into quotient
	 * and remainder. Example (3 + 1/2) / (1/2): base 6, num 2 over 2, which reduce() makes 7. A
	 * zero divisor throws ArithmeticException; a negative one leaves a negative denom that
	 * reduce() flips.
	 */
	public Fraction div( Fraction other )
	{
		long otherNum = other.num + other.base * other.denom;
		long otherDenom = other.denom;
		long baseb = base, numb = num, denomb = denom;
		base = baseb * otherDenom / otherNum;
		num = (baseb * otherDenom)%otherNum*denomb + numb*otherDenom;
		denom = denomb * otherNum;
		reduce();
		return this;
	}
	
	public static Fraction quo( Fraction v1, Fraction v2 )
	{
		return new Fraction( v1 ).div( v2 );
	}
	
	/**
	 * Moves the part of base not divisible by value into the numerator first, e.g. 7 / 2 gives num
	 * 1, base 3, denom 2, i.e. 3 + 1/2.
	 */
	public Fraction div( long value )
	{
		num += (base % value) * denom;
		base /= value;
		denom *= value;
		reduce();
		return this;
	}
	
	public Fraction inverse() {
		num += base * denom;
		base = 0;
		// XOR swap of num and denom after folding base into num. Inverting zero throws ArithmeticException in reduce().
		num ^= denom;
		denom = num ^ denom;
		num ^= denom;
		
		// reduce() also turns a negative denom, from inverting a negative value, positive.
		reduce();
		
		return this;
	}
	
	static public Fraction inverse( Fraction v ) {
		return new Fraction( v ).inverse();
	}
	
	public boolean isOne()
	{
		if( base == 1 && num == 0 )	return true;
		return false;
	}
	
	public boolean isZero()
	{
		if( base == 0 && num == 0 )	return true;
		return false;
	}
	
	public boolean isInteger()
	{
		if( num == 0 )
			return true;
		else
			return false;
	}
	
	/**
	 * Testing base suffices because num is non-negative after reduce(): -1/2 is stored as -1 +
	 * 1/2.
	 */
	public boolean isNegative()
	{
		if( base < 0 )
			return true;
		else
			return false;
	}
	
	public boolean isStrictlyPositive()
	{
		if( base > 0 || (base == 0 && num > 0) )
			return true;
		else
			return false;
	}
	
	public double doubleValue()
	{
		return base + ((double)num/denom);
	}
	
	public float floatValue()
	{
		return (float)doubleValue();
	}
	
	static public Fraction fromFloat( float value )
	{
		return new Fraction().fromDouble( value, 20 );
	}
	
	static public Fraction fromDouble( double value )
	{
		return new Fraction().fromDouble( value, 32 );
	}
	
	/**
	 * Runs Euclid's algorithm on 1 and |value| in floating point until the remainder drops below
	 * 2^-bitPrecision; the last step size sky then divides both nearly evenly, so value/sky and
	 * 1/sky, rounded half away from zero, give num and denom. Example 0.75: remainders 0.25 then
	 * 0, sky 0.25, result 3/4.
	 */
	public Fraction fromDouble( double value, int bitPrecision ) 
	{
		assert bitPrecision > 0 && bitPrecision < 64 : "bitPrecision must be within 1..63";
		
		double sky = value;
		if( sky < 0 ) sky = -sky;
		double epsilon = 1/(double) (1L << bitPrecision);
		// This is the continued fraction Euclid algorithm for minimal continued fraction
		// with given precision (epsilon)
		for( double ground = 1; ground >= epsilon; ground -= Math.floor(ground/sky)*sky ) {
			if( sky > ground ) {
				double swap = sky; sky = ground; ground = swap;
			}
		}
		
		num   = (long) (value / sky + (value < 0 ? -0.5 : 0.5));
		denom = (long) (1/sky + 0.5);
		base  = num / denom;
		num  %= denom;
		
		reduce();
		
		return this;
	}
	
	/**
	 * Half-way values round down to base: 2 + 1/2 gives 2, and -0.5 (-1 + 1/2) gives -1.
	 */
	public long round() {
		return num*2 > denom ? base + 1 : base;
	}
	
	public long floor() {
		return base;
	}
	
	public long ceil() {
		return num == 0 ? base : base + 1;
	}

	@Override
	public int intValue()
	{
		return (int)round();
	}
	
	@Override
	public long longValue()
	{
		return round();
	}
	
	public Fraction seal()
	{
		return new FractionConst(this);
	}
	
	/**
	 * Each base is the floor of its value, so differing bases decide alone; otherwise the
	 * fractional parts are compared by cross-multiplying.
	 */
	public int compareTo( Fraction other )
	{
		if( base < other.base )
			return -1;
		else if( base > other.base )
			return 1;
		else
		{
			long t1 = num*other.denom; long t2 = other.num*denom;
			if( t1 < t2 )
				return -1;
			else if( t1 > t2 )
				return 1;
			else
				return 0;
		}
	}
	
	public int compareTo( long value )
	{
		if( base < value )
			return -1;
		else if( base > value )
			return 1;
		else
		{
			// Integer parts are equal, only the fractional part decides
			if( num < 0 )
				return -1;
			else if( num > 0 )
				return 1;
			else
				return 0;
		}
	}
	
	@Override
	public String toString()
	{
		return "" + base + "+(" + num + "/" + denom + ")";
	}
	
	public boolean equals( long num, long denom )
	{
		// Cross-multiplies, so the pair need not be reduced: -7/2 equals -4 + 1/2, and 4/2 equals 2.
		return getExtNum() * denom == num * this.denom;
	}
	
	public boolean equals( long value )
	{
		if( base == value && num == 0 ) 
			return true;
		else
			return false;
	}
	
	@Override
	public boolean equals( Object o )
	{
		if( o instanceof Fraction )
		{
			Fraction other = (Fraction) o;
			if( base == other.base && num == other.num && denom == other.denom ) 
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	@Override
	public int hashCode() {
		return (int)(base>>>32) ^ (int)(base&0xffffffffL) ^ (int)(num>>>32) ^ (int)(num&0xffffffff) ^ (int)(denom>>>32) ^ (int)(denom&0xffffffff);  
	}
	
	@Override
	public Fraction clone() {
		try {
			return (Fraction) super.clone();
		} catch (CloneNotSupportedException cannotHappen) {
			throw new InternalError();
		}
	}

	public static void main( String... args )
	{
		for( int i = 0 ; i < 1000; i ++ ) {
			test();
		}
	}

	private static void test() throws InternalError {
		Random rnd = new Random();
		long seed = rnd.nextLong();
		System.out.println( "Seed: " + seed );
		rnd.setSeed( seed );
		
		Fraction frac = new Fraction();
		String[] opNames = {"+", "-", "*", "/"};
		
		for( int i = 0 ; i < 30; i ++ )
		{
			double chkFrac = frac.doubleValue();
			int op = rnd.nextInt( 4 );
			// Numerator -9..10 and denominator 1..10; a zero is replaced by a positive value so
			// the division case never divides by zero.
			Fraction val = new Fraction( rnd.nextInt( 20 ) - 9, rnd.nextInt( 10 ) + 1 );
			if( val.isZero() ) 
				val = new Fraction( rnd.nextInt( 10 ) + 1, rnd.nextInt( 10 ) + 1 );
			double chkVal = val.doubleValue();
			
			System.out.print( frac + " " + opNames[op] + " " + val + " = " );
			switch( op )
			{
			case 0:
				frac.add( val );
				chkFrac += chkVal;
				break;
			case 1:
				frac.sub( val );
				chkFrac -= chkVal;
				break;
			case 2:
				frac.mul( val );
				chkFrac *= chkVal;
				break;
			case 3:
				frac.div( val );
				chkFrac /= chkVal;
				break;
			}
			
            System.out.println( frac );
			if( frac.num < 0 || frac.denom < 1 || frac.num >= frac.denom ) {
				throw new InternalError( 
					"Inconsistent fraction: " + frac );
			}
			
			double chkRes = frac.doubleValue();
            // Compares with double arithmetic at float precision, excusing a mismatch only when
            // the exact result is zero and the double lies within 1e-10 of it.
            if( (float)chkRes != (float)chkFrac && (!frac.isZero() || Math.abs(chkFrac) > 1e-10) ) {
            	throw new InternalError( 
            		"" + (float)chkRes + "!=" + (float)chkFrac + ": " + frac );
            }
			if( !frac.isSafe() ) {
				System.out.println( "Fraction too complex. Reseting" );
				frac = new Fraction();
			}
		}
	}
	
}
