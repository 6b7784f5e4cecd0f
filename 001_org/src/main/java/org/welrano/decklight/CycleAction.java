package org.welrano.decklight;

import org.welrano.common.math.Fraction;

/**
 * Contains a bouncelet that should be triggered at a given point in time.
 */
public class CycleAction implements Comparable<CycleAction>{

	/** The bouncelet to target at the given time. */
	private final Bouncelet target;

	/** The time. */
	private Fraction time;

	/**
	 * Constructor.
	 * @param target	The target to be triggered.
	 * @param time		The time, which is copied.
	 */
	public CycleAction(Bouncelet target, Fraction time) {
		this.target = target;
		// Copied because setNextTime changes the time in place.
		this.time = time.clone();
	}

	/**
	 * Returns the target.
	 * @return The target.
	 */
	public Bouncelet getTarget() {
		return target;
	}

	/**
	 * Returns the time.
	 * @return The time.
	 */
	public Fraction getTime() {
		return time;
	}

	// Advances the time by the given delta.
	void setNextTime( Fraction delta ){
		// Changes the time in place, so an action held in a sorted collection should be taken out
		// before this call.
		time.add(delta);
	}

    public int compareTo( CycleAction o ){
    	int temp = time.compareTo(o.time);
    	if( temp != 0 ){
    		return temp;
    	}
    	// Equal times fall back to priority, e.g. SOURCE (-2) minus REGULAR (0) gives -2, so the
    	// source runs first.
    	return  this.target.getPriority().value() - o.target.getPriority().value();
	}

    /**
     * Two cycle-actions are equal when they have the same target and the same time instance.
     */
    @Override
    public boolean equals( Object obj ){
		if( obj instanceof CycleAction ){
			CycleAction other = ((CycleAction)obj);
        	// Times are compared by identity, not value, so two actions at numerically equal times
        	// are still distinct.
        	return this.target.equals(other.target) && this.time == other.time;
		}else{
			return false;
		}
	}

    @Override
    public int hashCode(){
        return target.hashCode() ^ time.hashCode();
	}

    @Override
    public String toString(){
        return target + " at " + time;
	}

}
