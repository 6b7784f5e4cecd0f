package org.welrano.decklight.bouncelets.signal.values;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutDouble;

/**
 * Holds a double value and passes it on. The input port carries the name of the bouncelet.
 */
public class Double extends Bouncelet {

	public InDouble inDouble;

	public OutDouble outDouble;

	public Double(String name, String description, double defaultValue, double minValue, double maxValue) {
		super(name, description);
		inDouble = new InDouble(name, description, defaultValue, minValue, maxValue);
		// The output is always named out, whatever the bouncelet is called.
		outDouble = new OutDouble("out", description);
	}

	@Override
	public void cycle() {
		// Written again after a reset cleared the output.
		if (inDouble.isModified() || outDouble.get() == null) {
			// Written only when the input changed or after a reset, so downstream sees no change
			// otherwise.
			outDouble.write(inDouble.read());
		}
	}
}
