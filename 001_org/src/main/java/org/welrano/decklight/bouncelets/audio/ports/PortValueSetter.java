/*
 * Callback that presets use to change bouncelet settings: a generic setter for any input port,
 * plus setters for block size, overlap and the analysis and synthesis windows.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.ports.InputPort;

public interface PortValueSetter {

	public <E> void setPortValue(InputPort<E> port, E value);

	public void setBlockSize(PowerOf2 v);
	public void setOverlap(PowerOf2 v);
	public void setAnalysisWindow(WindowType v);
	public void setSynthesisWindow(WindowType v);

}
