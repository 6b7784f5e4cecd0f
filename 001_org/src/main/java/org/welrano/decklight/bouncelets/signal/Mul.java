/*
 * Outputs the product of its two inputs, and recomputes it only when either input changed or the
 * output is empty.
 */
package org.welrano.decklight.bouncelets.signal;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutDouble;

/**
 * Multiplies two values.
 */
public class Mul extends Bouncelet {

	/**
	 * Both factors default to 1, so left at its default, either input passes the other value
	 * through unchanged.
	 */
	public InDouble inValue1 = new InDouble("value1", "First factor", 1.0);
	public InDouble inValue2 = new InDouble("value2", "Second factor", 1.0);

	public OutDouble outResult = new OutDouble("result", "Product");

	public Mul() {
		super("signal.mul", "Multiply two values");
	}

	@Override
	public void cycle() {
		// Written again after a reset cleared the output.
		if (inValue1.isModified() || inValue2.isModified() || outResult.get() == null) {
			outResult.write(inValue1.read() * inValue2.read());
		}
	}
}
