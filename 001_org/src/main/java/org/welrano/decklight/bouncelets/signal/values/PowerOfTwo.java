package org.welrano.decklight.bouncelets.signal.values;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutPowerOf2;

/**
 * Holds a power-of-two value and passes it on. The input port carries the name of the bouncelet.
 */
public class PowerOfTwo extends Bouncelet {

	public InPowerOf2 inData;

	public OutPowerOf2 outData;

	public PowerOfTwo(String name, String description, PowerOf2 defaultValue) {
		super(name, description);
		inData = new InPowerOf2(false, name, description, defaultValue);
		// The output is always named out, whatever the bouncelet is called.
		outData = new OutPowerOf2("out", description);
	}

	/**
	 * The same as the constructor above, with a minimum and a maximum passed on to the input port.
	 */
	public PowerOfTwo(String name, String description, PowerOf2 defaultValue, PowerOf2 minValue, PowerOf2 maxValue) {
		super(name, description);
		inData = new InPowerOf2(false, name, description, defaultValue, minValue, maxValue);
		outData = new OutPowerOf2("out", description);
	}

	@Override
	public void cycle() {
		// Written again after a reset cleared the output.
		if (inData.isModified() || outData.get() == null) {
			// Written only when the input changed or after a reset, so downstream sees no change
			// otherwise.
			outData.write(inData.read());
		}
	}
}
