package org.welrano.decklight.bouncelets.signal.values;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutWindowType;

/**
 * Holds a window type and passes it on. The input port carries the name of the bouncelet.
 */
public class WindowType extends Bouncelet {

	public InWindowType inData;

	public OutWindowType outData;

	public WindowType(String name, String description,
			org.welrano.decklight.bouncelets.audio.base.WindowType defaultValue) {
		super(name, description);
		inData = new InWindowType(name, description, defaultValue);
		outData = new OutWindowType("out", description);
	}

	@Override
	public void cycle() {
		// Written again after a reset cleared the output.
		if (inData.isModified() || outData.get() == null) {
			// Written only when the input changed or after a reset.
			outData.write(inData.read());
		}
	}
}
