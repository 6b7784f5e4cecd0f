/*
 * Holds a Fraction value that callers cannot change: both constructors pass through to Fraction's,
 * each overridden mutator throws the same kind of exception, and seal and clone move between the
 * fixed and the changeable form.
 */
package org.welrano.common.math;

/**
 * A Fraction whose value cannot change: every mutator throws UnsupportedOperationException, and
 * clone() gives a mutable copy.
 */
public class FractionConst extends Fraction
{
	private static final long serialVersionUID = -2911046718734117243L;

	public FractionConst( long num, long denom )
	{
		super( num, denom );
	}
	
	public FractionConst( Fraction value )
	{
		super( value );
	}
	
	/**
	 * A new exception is built on each call, so each throw carries the stack of the mutator that
	 * was called.
	 */
	private static UnsupportedOperationException sealed()
	{
		return new UnsupportedOperationException( "Sealed fraction" );
	}
	
	@Override
	public void set( long num, long denom ) { throw sealed(); }
	@Override
	public void set( long base, long num, long denom ) { throw sealed(); }
	@Override
	public void set( long value ) { throw sealed(); }
	@Override
	public void set( Fraction value ) { throw sealed(); }
	@Override
	public boolean boundTo( int numberOfBits ) { throw sealed(); }
	@Override
	public Fraction add( Fraction other ) { throw sealed(); }
	@Override
	public Fraction add( long value ) { throw sealed(); }
	@Override
	public Fraction sub( Fraction other ) { throw sealed(); }
	@Override
	public Fraction sub( long value ) { throw sealed(); }
	@Override
	public Fraction mul( Fraction other ) { throw sealed(); }
	@Override
	public Fraction mulFast( Fraction other ) { throw sealed(); }
	@Override
	public Fraction mul( long value ) { throw sealed(); }
	@Override
	public Fraction div( Fraction other ) { throw sealed(); }
	@Override
	public Fraction div( long value ) { throw sealed(); }
	@Override
	public Fraction inverse() { throw sealed(); }
	@Override
	public Fraction fromDouble( double value, int bitPrecision ) { throw sealed(); }
	
	/**
	 * This value is already fixed, so sealing returns this same instance rather than a new one.
	 */
	@Override
	public Fraction seal()
	{
		return this;
	}
	
	/**
	 * Returns a plain Fraction, not a FractionConst, so the copy accepts the calls that this class
	 * blocks.
	 */
	@Override
	public Fraction clone()
	{
		return new Fraction( this );
	}
}
