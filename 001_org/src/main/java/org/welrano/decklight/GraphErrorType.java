package org.welrano.decklight;

/**
 * Types of error that can happen while graph is running.
 */
public enum GraphErrorType {
	/**
	 * Information is for plain messages; the remaining values name the kind of failure.
	 */
	Information,
	ClientServerError,
	ServerError,
	DeviceError,
	DeviceOverrun,
	ServerOverrun,
	ClockSkew,
	IllegalArgument
}
