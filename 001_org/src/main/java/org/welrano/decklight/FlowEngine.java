package org.welrano.decklight;

import org.welrano.decklight.ports.InputPort;

/**
 * Internal interface of the engine. Used by the ports.
 *
 */
public interface FlowEngine {
	/**
	 * Called by an input port to ask the engine for data it does not yet have.
	 */
	void requestData(InputPort<?> port);
}
