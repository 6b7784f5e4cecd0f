package org.welrano.decklight;

/**
 * Priority used to order bouncelets that are scheduled at the same time.
 * Lower values are ordered first.
 */
public enum BounceletPriority {
	/** Configuration tasks. */
	CONFIG(-3),
	/** Source bouncelets. */
	SOURCE(-2),
	/** Sink bouncelets. */
	SINK(-1),
	/** Regular bouncelets. */
	REGULAR(0);

	/** The priority. */
	private final int priority;

	private BounceletPriority( int priority ){
		this.priority = priority;
	}

	/**
	 * Returns the ordering value. Lower values are ordered first.
	 * @return The ordering value.
	 */
	public int value(){
		return priority;
	}
}
