package org.welrano.decklight;

import org.welrano.utils.Severity;

/**
 * Interface that is used to transmit state of the graph to the viewers
 *
 */
public interface GraphListener {
	/**
	 * Event telling listener about changing output at particular position of a node
	 * @param bounceletId ID of the bouncelet that has new data
	 * @param portNum Number of port that received data
	 * @param output Whether it was an input or output port
	 * @param value Actual data that was received
	 */
	public void portValueChanged(int bounceletId, int portNum, boolean output, Object value);

	/**
	 * Informs that error or other message happened during run time.
	 * @param errorType Message {@link GraphErrorType type}
	 * @param severity Message severity
	 * @param message Human readable message
	 * @param source Object that generated a message
	 */
	public void logMessage(GraphErrorType errorType, Severity severity, String message, Object source);
}
